package com.cynoro.client.feature.todoitem.edit

import com.cynoro.client.core.model.Priority
import com.cynoro.client.core.model.Repeat
import com.cynoro.client.core.model.Subitem
import com.cynoro.client.core.model.SubitemId
import com.cynoro.client.core.model.UserId
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

interface TodoItemEditActions : AttachmentEditActions, ReminderEditActions {
    fun onTitleChange(title: String)
    fun onDescriptionChange(description: String)
    fun onDueDateChange(dueDate: LocalDate?)
    fun onDueTimeChange(dueTime: LocalTime?)
    fun onPriorityChange(priority: Priority?)
    fun onAssigneesChange(assigneeIds: Set<UserId>)
    fun onAddSubitem(title: String)
    fun onRenameSubitem(subitemId: SubitemId, title: String)
    fun onToggleSubitem(subitem: Subitem)
    fun onDeleteSubitem(subitemId: SubitemId)
    fun onReorderSubitem(subitem: Subitem, before: Subitem?, after: Subitem?)
    fun onRenameDraftSubitem(localId: Long, title: String)
    fun onRemoveDraftSubitem(localId: Long)
    fun onReorderDraftSubitem(fromIndex: Int, toIndex: Int)
    fun onRepeatChange(repeat: Repeat?)
    fun onSubmit()
    /**
     * This defaults to plain onSubmit, so an implementer that does not override it handles both
     * submit actions the same way.
     */
    fun onSubmitAndContinue() = onSubmit()
}
