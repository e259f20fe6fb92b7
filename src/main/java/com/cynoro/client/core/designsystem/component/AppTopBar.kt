package com.cynoro.client.core.designsystem.component

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable

/**
 * 공통 탑바. 좌측 back 아이콘과 title. 우측에 보류 변경 뱃지 자동 노출 + 추가 actions 슬롯.
 *
 * onBack 가 null 이면 back 버튼을 표시하지 않는다.
 */
@Composable
fun AppTopBar(
    title: String,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // The pending-change badge always comes before caller actions, so extra actions sit to its
    // right. Its count comes from the nearest LocalPendingChanges provider.
    TopAppBar(
        title = { Text(title) },
        navigationIcon = {
            if (onBack != null) {
                IconButton(onClick = onBack) {
                    // Screen readers announce this description for the back button.
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "뒤로")
                }
            }
        },
        actions = {
            PendingSyncIndicator(count = LocalPendingChanges.current)
            actions()
        },
    )
}
