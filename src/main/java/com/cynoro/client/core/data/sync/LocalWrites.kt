package com.cynoro.client.core.data.sync

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Serialises local writers and counts how often each key was touched, so that
 * [unlessTouchedSince] can tell whether anything wrote to a key after a [mark] was taken.
 */
class LocalWrites {
    private val lock = Mutex()
    private val counts = mutableMapOf<String, Long>()
    private val writing = Writing()

    /** Runs [block] under the lock; every [Writing.touch] inside it bumps that key's count. */
    suspend fun <T> write(block: suspend Writing.() -> T): T = lock.withLock { writing.block() }

    /** Captures the counts all writers have reached so far. */
    suspend fun mark(): Mark = lock.withLock { Mark(counts.toMap()) }

    /**
     * Runs [block] only if none of [keys] saw a write since [mark] was taken, returning null
     * otherwise, so a snapshot is never committed over a mutation it never saw.
     */
    suspend fun <T> unlessTouchedSince(
        mark: Mark,
        vararg keys: String,
        block: suspend () -> T,
    ): T? = lock.withLock {
        // A key absent from both maps compares null to null and counts as untouched. Counts only
        // grow, so any difference means a later write.
        if (keys.any { counts[it] != mark.counts[it] }) return null
        // Running block under the same lock keeps writers from slipping in between the check and
        // the commit.
        block()
    }

    class Mark internal constructor(internal val counts: Map<String, Long>)

    /** Handed to [write] blocks to record which keys they changed. */
    inner class Writing internal constructor() {
        fun touch(key: String) {
            // The first touch of a key takes it from absent to 1.
            counts[key] = (counts[key] ?: 0L) + 1L
        }
    }

    internal companion object {
        const val LISTS = "lists"
        const val INVITES = "invites"
        const val PREFERENCES = "preferences"
        fun list(listId: String) = "list:$listId"

        fun subitemsOf(todoItemId: String) = "subitems:$todoItemId"

        const val ATTEMPTS = 3
    }
}
