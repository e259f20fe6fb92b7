package com.cynoro.client.core.designsystem.component

import com.cynoro.client.core.model.ListColour
import com.cynoro.client.core.model.ListIcon

/**
 * Callbacks for the list form.
 */
class ListFormActions(
    val onNameChange: (String) -> Unit,
    val onIconChange: (ListIcon) -> Unit,
    val onColourChange: (ListColour?) -> Unit,
    val onShowOnHomeChange: (Boolean) -> Unit,
    val onSubmit: () -> Unit,
    val onDismiss: () -> Unit,
)
