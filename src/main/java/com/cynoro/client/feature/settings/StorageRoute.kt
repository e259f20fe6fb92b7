package com.cynoro.client.feature.settings

import kotlinx.serialization.Serializable

/** Navigation route for the storage screen. */
@Serializable
data object StorageRoute
