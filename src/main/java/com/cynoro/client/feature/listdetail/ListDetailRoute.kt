package com.cynoro.client.feature.listdetail

import kotlinx.serialization.Serializable

/**
 * 리스트 상세 화면의 진입 좌표.
 */
@Serializable
data class ListDetailRoute(val listId: String)
