package com.cynoro.client.feature.lists

import kotlinx.serialization.Serializable

/** Typed navigation destination for the lists screen. */
@Serializable
data object ListsRoute
