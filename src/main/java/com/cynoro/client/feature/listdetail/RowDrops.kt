package com.cynoro.client.feature.listdetail

import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.TodoItem

/**
 * 한 행에 얹는 드롭 핸들러 묶음.
 *
 *  - [reorder] 같은 목록 안에서 행의 순서를 바꾼다.
 *  - [moveToList] 항목을 다른 목록으로 옮긴다.
 */
internal class RowDrops(
    val reorder: (item: TodoItem, before: TodoItem?, after: TodoItem?) -> Unit,
    val moveToList: (TodoItem, ListId) -> Unit
)
