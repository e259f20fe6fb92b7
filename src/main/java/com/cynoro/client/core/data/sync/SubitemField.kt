/*
 * Defines three kinds of subitem field, each a small data class whose serialized type tag names
 * which field it carries.
 */
package com.cynoro.client.core.data.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A single field of a subitem, serialized polymorphically by its serial name. */
@Serializable
public sealed interface SubitemField {
    /**
     * Each variant returns a constant equal to its SerialName, so name always matches the
     * serialized type tag.
     */
    public val name: String

    @Serializable
    @SerialName("title")
    public data class Title(val value: String) : SubitemField {
        override val name: String get() = "title"
    }

    @Serializable
    @SerialName("done")
    public data class Done(val value: Boolean) : SubitemField {
        override val name: String get() = "done"
    }

    @Serializable
    @SerialName("position")
    public data class Position(val orderingKey: String) : SubitemField {
        override val name: String get() = "position"
    }
}
