package com.cynoro.client.feature.listdetail

/**
 * 상세 화면이 닫히는 이유.
 *
 * - [DELETED]: 직접 삭제 성공.
 * - [GONE]: 리스트가 더 이상 존재하지 않음.
 * - [LEFT]: 리스트 나가기 성공.
 */
enum class ListDetailClosed { DELETED, GONE, LEFT }
