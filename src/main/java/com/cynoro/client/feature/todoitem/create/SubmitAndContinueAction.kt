/*
 * Wraps the edit actions as a no-argument function that forwards each call to onSubmitAndContinue.
 */
package com.cynoro.client.feature.todoitem.create

import com.cynoro.client.feature.todoitem.edit.TodoItemEditActions

private class SubmitAndContinueAction(private val actions: TodoItemEditActions) : () -> Unit {
  override fun invoke() {
    actions.onSubmitAndContinue()
  }
}
