/*
 * Immutable snapshot of the invite form's email, role, progress and error.
 */
package com.cynoro.client.feature.listdetail.members

import com.cynoro.client.core.model.Role

data class InviteFormState(
    val email: String = "",
    val role: Role = Role.EDITOR,
    val isSubmitting: Boolean = false,
    val errorMessage: String? = null,
) {
    /**
     * Whitespace-only emails count as blank.
     */
    val canSubmit: Boolean get() = !isSubmitting && email.isNotBlank()
}
