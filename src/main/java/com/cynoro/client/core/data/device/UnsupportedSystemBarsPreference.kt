/*
 * Reports the system-bars setting as unsupported: the flow always holds false and every hide
 * request is dropped.
 */
package com.cynoro.client.core.data.device

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

object UnsupportedSystemBarsPreference : SystemBarsPreference {
    private var supported: Boolean = false
    override fun isSupported(): Boolean = supported
    override val hideNavigationBar: Flow<Boolean> = MutableStateFlow(false)
    override fun setHideNavigationBar(hidden: Boolean) = Unit
}
