package com.cynoro.client.feature.todoitem.edit

private class TitleChangeReference(
    private val actions: TodoItemEditActions,
) : (String) -> Unit {
    /**
     * The title is forwarded unchanged; nothing here trims or validates it.
     */
    override fun invoke(title: String) {
        actions.onTitleChange(title)
    }
}
