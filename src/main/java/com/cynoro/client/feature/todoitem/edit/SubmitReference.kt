package com.cynoro.client.feature.todoitem.edit

/**
 * There is no equals override, so separate instances always compare unequal.
 */
private class SubmitReference(
    private val actions: TodoItemEditActions,
) : () -> Unit {
    override fun invoke() = actions.onSubmit()
}
