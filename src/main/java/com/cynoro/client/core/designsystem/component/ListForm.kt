package com.cynoro.client.core.designsystem.component

import com.cynoro.client.core.model.ListColour
import com.cynoro.client.core.model.ListIcon

/**
 * Form state for a list's name, icon, colour and home visibility.
 *
 * The icon defaults to a clipboard and the colour to none.
 */
data class ListForm(
    val name: String = "",
    val icon: ListIcon = ListIcon("📋"),
    val colour: ListColour? = null,
    val showOnHome: Boolean = true,
    val isSubmitting: Boolean = false,
    val errorMessage: String? = null,
) {
    /**
     * Blocks a second submit while one is in flight, and rejects names that are empty or only
     * whitespace.
     */
    val canSubmit: Boolean get() = !isSubmitting && name.isNotBlank()
}
