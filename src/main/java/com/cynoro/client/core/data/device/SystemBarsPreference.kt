package com.cynoro.client.core.data.device

import kotlinx.coroutines.flow.Flow

/**
 * Exposes the platform system-bars capability for the Settings screen. `setHideNavigationBar`
 * only has an effect where [isSupported] is true. This interface is behavior-based only and does
 * not expose platform APIs.
 *
 * Check [isSupported] before showing the toggle or using [setHideNavigationBar]; on unsupported
 * platforms, hidden setting writes are ignored.
 */
interface SystemBarsPreference {
    /**
     * Gate for the Settings toggle. When false, setHideNavigationBar writes are ignored and
     * hideNavigationBar is not expected to change.
     */
    fun isSupported(): Boolean
    val hideNavigationBar: Flow<Boolean>
    fun setHideNavigationBar(hidden: Boolean)
}
