/*
 * Key–value row pairing a setting key with its stored string value.
 */
package com.cynoro.client.core.database

data class SettingEntity(
    val key: String,
    val settingValue: String
)
