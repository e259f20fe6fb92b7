package com.cynoro.client.core.data.di

import com.cynoro.client.core.data.sync.ChangeSync
import com.cynoro.client.core.data.sync.SnapshotPull

// Pushes pending local changes first, then pulls the latest snapshot.
internal suspend fun notificationSync(changeSync: ChangeSync, snapshotPull: SnapshotPull) {
    // Flush first so the pull sees pushed changes. If flush throws, no pull happens.
    changeSync.flush()
    snapshotPull.pull()
}
