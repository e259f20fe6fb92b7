/*
 * Defines a serializable singleton with no fields.
 */
package com.cynoro.client.feature.settings

import kotlinx.serialization.Serializable

/**
 * Deserializing it yields this same single instance.
 */
@Serializable
object SettingsRoute
