package com.cynoro.client.core.model

import kotlinx.datetime.LocalTime

/** The daily digest notification: whether it is on, when it fires, and which items it lists. */
data class DailyDigestSettings(
    val enabled: Boolean = false,
    val time: LocalTime = LocalTime(8, 0),
    val sortMode: HomeSortMode = HomeSortMode.DUE_DATE,
    val onlyMine: Boolean = false,
)
