package com.cynoro.client.core.model

object OrderingKeyGenerator {

    private const val ALPHABET = "0123456789abcdefghijklmnopqrstuvwxyz"
    private val OVERFLOW_CHAR = 'i'
    private const val FIRST_KEY = "a0"

    // Returns a key strictly after lastKey; pass null for the first item.
    fun next(lastKey: String?): String {
        if (lastKey.isNullOrEmpty()) return FIRST_KEY
        val lastChar = ALPHABET.indexOf(lastKey.last())
        // Last character 'z' or a character outside ALPHABET cannot be bumped, so 'i' is appended
        // instead, e.g. "a0" gives "a1" but "az" gives "azi".
        return if (lastChar in 0 until ALPHABET.lastIndex) {
            lastKey.dropLast(1) + ALPHABET[lastChar + 1]
        } else {
            lastKey + OVERFLOW_CHAR
        }
    }

    // Returns a key strictly between before and after.
    // before=null means before everything; after=null means after everything.
    fun between(before: String?, after: String?): String {
        if (after == null) return next(before)
        if (before == null) return midpoint("", after)
        return midpoint(before, after)
    }

    private fun midpoint(before: String, after: String): String {
        // Find the first position where before and after diverge
        var i = 0
        while (i < before.length && i < after.length && before[i] == after[i]) i++
        val prefix = before.substring(0, i)

        // Effective characters at position i (treat exhausted before as -1, exhausted after as 36)
        val fromIdx = if (i < before.length) ALPHABET.indexOf(before[i]) else -1
        // 36 is ALPHABET.length, one past 'z', so an exhausted after still leaves room above 'z'.
        val toIdx = if (i < after.length) ALPHABET.indexOf(after[i]) else 36

        val gap = toIdx - fromIdx
        return when {
            // With room for a middle character, e.g. "a0" and "a4" give i=1, gap 4, so "a2".
            gap >= 2 -> prefix + ALPHABET[fromIdx + gap / 2]
            fromIdx == -1 -> {
                // Exhausted before but before == prefix fully consumed; after is longer. A proper
                // prefix of after sorts below it; with after == before + "0" no key fits between.
                if (i + 1 < after.length) after.substring(0, i + 1) else after
            }
            else -> prefix + ALPHABET[fromIdx] + next(before.substring(i + 1))
        }
    }
}
