package com.cynoro.client.core.model

/**
 * What a signed-in user is allowed to do.
 */
enum class Role {
    /**
     * Order is rank: hasAdminRights compares ordinals, so insert new roles by rank.
     */
    EDITOR,

    ADMIN,

    OWNER,
    ;

    /** The owner can do everything an admin can. */
    val hasAdminRights get() = this >= ADMIN

    companion object {
        /** Roles that can be granted. */
        val assignable = listOf(EDITOR, ADMIN)
    }
}
