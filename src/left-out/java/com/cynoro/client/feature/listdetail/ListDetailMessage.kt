package com.cynoro.client.feature.listdetail

import com.cynoro.client.core.model.ResortCriterion
import com.cynoro.client.core.model.TodoItemId

/**
 * 리스트 상세 화면에 한 번씩 표시되는 메시지.
 */
sealed interface ListDetailMessage {
  /**
   * Part of data-class equality, so two otherwise identical messages stay distinct when they carry
   * different ids.
   */
  val id: Long

  /**
   * 항목 완료 성공.
   */
  data class ItemCompleted(
    override val id: Long,
    val todoItemId: TodoItemId,
    val title: String,
  ) : ListDetailMessage

  data class ResortApplied(override val id: Long, val criterion: ResortCriterion) : ListDetailMessage

  data class ResortFailed(override val id: Long) : ListDetailMessage

  /**
   * 리스트 삭제 실패.
   */
  data class DeleteListFailed(override val id: Long) : ListDetailMessage

  /**
   * Leaving the list failed; lastAdmin keeps that case apart from other failures.
   */
  data class LeaveListFailed(override val id: Long, val lastAdmin: Boolean) : ListDetailMessage

  /**
   * 리스트 내부 항목 순서 변경 실패.
   */
  data class ReorderFailed(override val id: Long) : ListDetailMessage
}
