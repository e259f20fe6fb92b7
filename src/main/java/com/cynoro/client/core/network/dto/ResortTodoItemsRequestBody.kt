/*
 * Wraps one ResortCriterion so it serializes as an object with a criterion field.
 */
package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class ResortTodoItemsRequestBody(val criterion: ResortCriterion)
