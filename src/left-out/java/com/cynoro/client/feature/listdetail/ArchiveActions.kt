package com.cynoro.client.feature.listdetail

import com.cynoro.client.core.model.TodoItemId

/**
 * 아카이브 섹션 이벤트 핸들러 묶음 — 펼치기/더 불러오기/열기 액션.
 */
class ArchiveActions(
    val onShowArchivedChange: (Boolean) -> Unit,
    val onLoadMore: () -> Unit,
    val onOpen: (TodoItemId) -> Unit,
)
