package com.cynoro.client.feature.todoitem.edit

import com.cynoro.client.core.model.AttachmentId
import com.cynoro.client.core.model.Priority
import com.cynoro.client.core.model.Repeat
import com.cynoro.client.core.model.Subitem
import com.cynoro.client.core.model.SubitemId
import com.cynoro.client.core.model.UserId
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/**
 * Because this object is private, it is reachable only from this file. Adding a method to either
 * interface forces a new override here.
 */
private object PreviewActions : TodoItemEditActions {
    override fun onTitleChange(title: String) = Unit
    override fun onDescriptionChange(description: String) = Unit
    override fun onDueDateChange(dueDate: LocalDate?) = Unit
    override fun onDueTimeChange(dueTime: LocalTime?) = Unit
    override fun onPriorityChange(priority: Priority?) = Unit
    override fun onAssigneeChange(assigneeId: UserId?) = Unit
    override fun onAllowExactReminders() = Unit
    override fun onRepeatChange(repeat: Repeat?) = Unit
    override fun onAddAttachments() = Unit
    override fun onRemoveDraftAttachment(localId: Long) = Unit
    override fun onDeleteAttachment(attachmentId: AttachmentId) = Unit
    override fun onAddSubitem(title: String) = Unit
    override fun onRenameSubitem(subitemId: SubitemId, title: String) = Unit
    override fun onToggleSubitem(subitem: Subitem) = Unit
    override fun onDeleteSubitem(subitemId: SubitemId) = Unit
    /**
     * Null neighbours are accepted and discarded, like every other argument.
     */
    override fun onReorderSubitem(subitem: Subitem, before: Subitem?, after: Subitem?) = Unit
    override fun onRenameDraftSubitem(localId: Long, title: String) = Unit
    override fun onRemoveDraftSubitem(localId: Long) = Unit
    override fun onReorderDraftSubitem(fromIndex: Int, toIndex: Int) = Unit
    override fun onSubmit() = Unit
}
