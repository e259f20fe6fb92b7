package com.cynoro.client.feature.todoitem.edit

private class DescriptionChangeReference(
    private val actions: TodoItemEditActions,
) : (String) -> Unit {
    /**
     * The description is forwarded unchanged; nothing here trims or validates it.
     */
    override fun invoke(description: String) {
        actions.onDescriptionChange(description)
    }
}
