/*
 * Delete-account dialog state: deletion is allowed only with a non-blank password and while no
 * deletion is running.
 */
package com.cynoro.client.feature.settings

data class DeleteAccountUiState(
    val confirming: Boolean = false,
    val password: String = "",
    val isDeleting: Boolean = false,
    val errorMessage: String? = null,
) {
    val canDelete: Boolean
        get() = password.isNotBlank() && !isDeleting
}
