package com.cynoro.client.core.model

/**
 * A to-do list the viewer belongs to. [role] is the viewer's role.
 * [showOnHome] tells whether the list is shown on the home screen (default
 * on). [frozen] marks a read-only list. [ownerName] is the personal label
 * of the solo list.
 */
data class TodoList(
    val id: ListId,
    val name: String,
    /** The bare Unicode emoji; the displayed [icon] is composed from it (+ [pictogram]). */
    val emojiIcon: String,
    val role: Role,
    val orderingKey: String,
    val colour: ListColour = ListColour.INDIGO,
    val memberCount: Int? = null,
    val showOnHome: Boolean = true,
    val frozen: Boolean = false,
    val ownerName: String? = null,
    val pictogram: String? = null,
) {
    /** The displayed icon composed from [emojiIcon] + [pictogram]. */
    val icon: ListIcon get() = ListIcon(emoji = emojiIcon, pictogram = pictogram)

    /** A member count of exactly one marks the solo list. */
    val isSolo: Boolean get() = memberCount == 1
}
