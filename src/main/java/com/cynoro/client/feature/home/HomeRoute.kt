/*
 * A stateless serializable singleton: having no properties, it encodes without any arguments.
 */
package com.cynoro.client.feature.home

import kotlinx.serialization.Serializable

@Serializable
data object HomeRoute
