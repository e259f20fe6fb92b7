package com.cynoro.client.feature.listdetail

import com.cynoro.client.core.model.TodoItem

/**
 * 리스트 상세의 "완료 보관함" 섹션 상태. 기본값은 닫힌 상태(`shown=false`, 빈 목록)다.
 */
data class ArchiveSection(
    val shown: Boolean = false,
    val items: List<TodoItem> = emptyList(),
    /** 불투명 커서 — 다음 페이지가 있으면 non-null. */
    val nextCursor: String? = null,
    val isLoading: Boolean = false,
    val error: String? = null,
) {
    /** 다음 페이지 요청 가능 — 펼쳐진 상태, 더 있음, 로딩 중 아님. */
    val canLoadMore: Boolean get() = shown && nextCursor != null && !isLoading
}
