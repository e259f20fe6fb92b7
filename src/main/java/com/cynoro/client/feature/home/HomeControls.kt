/*
 * Holds the home sort mode, which defaults to due date, and whether filters are expanded.
 */
package com.cynoro.client.feature.home

import com.cynoro.client.core.model.HomeSortMode

internal data class HomeControls(
    val sortMode: HomeSortMode = HomeSortMode.DUE_DATE,
    val filtersExpanded: Boolean = false
)
