package com.cynoro.client.core.data.profile

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToOneOrNull
import com.cynoro.client.core.data.error.DataError
import com.cynoro.client.core.data.error.toDataError
import com.cynoro.client.core.database.CynoroDatabase
import com.cynoro.client.core.model.UserId
import com.cynoro.client.core.network.datasource.ProfileNetworkDataSource
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * [AvatarRepository] backed by the local cache: [observeAvatar] reads the
 * cached row for a user; [fetch] downloads in the background, writes the
 * result, and deletes the cached row when the server reports the avatar as
 * not found. The download runs in [applicationScope] under [lock]: an
 * in-flight set makes repeat triggers for one (userId, version) idempotent,
 * and a key is always released from that set once the download ends.
 */
class CachingAvatarRepository(
    private val network: ProfileNetworkDataSource,
    private val database: CynoroDatabase,
    private val ioDispatcher: CoroutineDispatcher,
    private val applicationScope: CoroutineScope,
) : AvatarRepository {
    private val lock = Mutex()
    /**
     * inFlight and gone are read and changed only while holding lock, because launched downloads
     * may run on different threads.
     */
    private val inFlight = mutableSetOf<Pair<String, Long>>()
    /**
     * Keys are userId and version pairs, and nothing removes them from gone. Asking for a higher
     * version of the same user therefore downloads again.
     */
    private val gone = mutableSetOf<Pair<String, Long>>()

    override fun observeAvatar(userId: UserId, version: Long): Flow<ByteArray?> =
        database.avatarsQueries.selectForUser(userId.value)
            .asFlow()
            .mapToOneOrNull(ioDispatcher)
            .onEach { cached ->
                // Refresh when there is no cache row or it is older than the
                // requested version.
                if (cached == null || cached.version < version) fetch(userId.value, version)
            }
            .map { it?.image }

    private fun fetch(userId: String, version: Long) {
        applicationScope.launch {
            val key = userId to version
            // started is false when the key is already downloading or is marked gone.
            val started = lock.withLock {
                // Skip keys that are already downloading or known to be missing.
                key !in gone && inFlight.add(key)
            }
            if (!started) return@launch
            try {
                val result = try {
                    Result.success(network.downloadAvatar(userId))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Result.failure(e.toDataError())
                }
                result
                    .onSuccess { bytes ->
                        // A download without content leaves the cache as it is.
                        if (bytes != null) withContext(ioDispatcher) {
                            database.avatarsQueries.upsert(
                                userId = userId,
                                version = version,
                                image = bytes,
                            )
                        }
                    }
                    .onFailure { failure ->
                        if ((failure as? DataError.Rejected)?.code == AVATAR_NOT_FOUND) {
                            // The key goes into gone before the row is deleted. The delete makes
                            // observeAvatar emit null, which calls fetch again, and that call must
                            // find the key in gone so it does not start another download.
                            lock.withLock { gone += key }
                            withContext(ioDispatcher) {
                                database.avatarsQueries.deleteForUser(userId)
                            }
                        }
                    }
            } finally {
                lock.withLock { inFlight -= key }
            }
        }
    }

    private companion object {
        const val AVATAR_NOT_FOUND = "AVATAR_NOT_FOUND"
    }
}
