package com.cynoro.client.feature.todoitem.edit

import com.cynoro.client.core.model.Priority
import com.cynoro.client.core.model.Repeat
import com.cynoro.client.core.model.Subitem
import com.cynoro.client.core.model.SubitemId
import com.cynoro.client.core.model.UserId
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

internal interface TodoItemEditActions : AttachmentEditActions {
    fun onTitleChange(title: String)
    fun onDescriptionChange(description: String)
    fun onDueDateChange(dueDate: LocalDate?)
    fun onDueTimeChange(dueTime: LocalTime?)
    fun onPriorityChange(priority: Priority?)
    fun onAssigneeChange(assigneeId: UserId?)
    fun onAddSubitem(title: String)
    fun onRenameSubitem(subitemId: SubitemId, title: String)
    fun onToggleSubitem(subitem: Subitem)
    fun onDeleteSubitem(subitemId: SubitemId)
    /** Reorders a committed subitem; [before]/[after] are its new neighbours. */
    fun onReorderSubitem(subitem: Subitem, before: Subitem?, after: Subitem?)
    /**
     * Here localId has the same Long type as DraftSubitem.localId.
     */
    fun onRenameDraftSubitem(localId: Long, title: String)
    fun onRemoveDraftSubitem(localId: Long)
    /** Reorders a queued (uncommitted) subitem between two draft indices. */
    fun onReorderDraftSubitem(fromIndex: Int, toIndex: Int)
    fun onRepeatChange(repeat: Repeat?)
    fun onAllowExactReminders()
    fun onSubmit()
}
