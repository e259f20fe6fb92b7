/*
 * Lists the two orderings a resort request can ask for.
 */
package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
enum class ResortCriterion {
    /**
     * These are serialized by constant name, so renaming one changes the wire value.
     */
    DUE_DATE, PRIORITY
}
