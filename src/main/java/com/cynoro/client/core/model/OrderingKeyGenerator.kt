package com.cynoro.client.core.model

/**
 * Generates lexicographic ordering keys ("fractional indexing"): the key order matches the
 * plain string order, so keys can be compared and sorted as plain strings.
 *
 * Keys that are not in the generator's own format are handled by the legacy fallback below.
 */
object OrderingKeyGenerator {
    private const val DIGITS = "0123456789abcdefghijklmnopqrstuvwxyz" // 36 symbols, ascending

    /** The integer zero, used as the first key. */
    private const val INTEGER_ZERO = "a0"

    /** The smallest integer part a key can have. */
    private const val SMALLEST_INTEGER = "00000000000"

    /** A fresh key after [lastKey]; the beginning ([INTEGER_ZERO]) when null. */
    fun next(lastKey: String?): String = between(lastKey, null)

    /**
     * A key ordered between [before] and [after] (null = unbounded).
     *
     * If [before] is not below [after], [after] is returned. Bounds in the generator's own format
     * take the fractional-indexing path; any other bound falls back to the legacy key instead
     * of throwing.
     */
    fun between(before: String?, after: String?): String {
        // No key fits strictly between equal or reversed bounds, so the upper bound is returned
        // rather than throwing.
        if (before != null && after != null && before >= after) return after
        // Null counts as a valid bound, so the legacy path runs only when some non-null bound is
        // malformed.
        return if ((before == null || isValid(before)) && (after == null || isValid(after))) {
            keyBetween(before, after)
        } else {
            legacyBetween(before, after)
        }
    }

    private fun keyBetween(a: String?, b: String?): String = when {
        a == null && b == null -> INTEGER_ZERO
        a == null -> keyBefore(checkNotNull(b))
        b == null -> keyAfter(a)
        else -> keyBetweenBoth(a, b)
    }

    /** A key before [b] (lexicographically). */
    private fun keyBefore(b: String): String {
        val ib = checkNotNull(integerPart(b))
        val fb = b.substring(ib.length)
        return when {
            // The smallest integer has no predecessor; it is never valid bare, so fb is non-empty
            // and a fraction below it is used.
            ib == SMALLEST_INTEGER -> ib + midpoint("", fb)
            // b has a fraction here, and a bare integer sorts before it, e.g. "a1" < "a1i".
            ib < b -> ib
            else -> decrementInteger(ib) ?: (ib + midpoint("", fb))
        }
    }

    /** A key after [a] (lexicographically): the next integer, or a fraction once integers run out. */
    private fun keyAfter(a: String): String {
        val ia = checkNotNull(integerPart(a))
        // Past the largest integer ('z' head), a's fraction is extended upward instead.
        return incrementInteger(ia) ?: (ia + midpoint(a.substring(ia.length), null))
    }

    private fun keyBetweenBoth(a: String, b: String): String {
        val ia = checkNotNull(integerPart(a))
        val fa = a.substring(ia.length)
        val ib = checkNotNull(integerPart(b))
        if (ia == ib) return ia + midpoint(fa, b.substring(ib.length))
        // The next integer is used only while it still sorts below b; otherwise a's fraction
        // grows.
        return incrementInteger(ia)?.takeIf { it < b } ?: (ia + midpoint(fa, null))
    }

    /** A fraction strictly between [a] and [b]; null [b] means unbounded above. */
    private fun midpoint(a: String, b: String?): String {
        // Skip the common prefix over the virtual zero-extension of a.
        if (b != null) {
            var n = 0
            // a is read as if padded with '0', so "" and "0" share a prefix digit.
            while (n < b.length && (if (n < a.length) a[n] else '0') == b[n]) n++
            if (n > 0) return b.substring(0, n) + midpoint(a.drop(n), b.substring(n))
        }
        val digitA = if (a.isNotEmpty()) DIGITS.indexOf(a[0]) else 0
        // 36 marks no upper limit, one past 'z'.
        val digitB = if (b != null) DIGITS.indexOf(b[0]) else DIGITS.length
        return if (digitB - digitA > 1) {
            // Rounds up: with a = "" and b unbounded this gives (0 + 36 + 1) / 2 = 18, 'i'.
            DIGITS[(digitA + digitB + 1) / 2].toString()
        } else if (b != null && b.length > 1) {
            // b's first digit alone is a prefix of b, so it sorts below b and above a.
            b.substring(0, 1)
        } else {
            // Adjacent digits leave no room, so a's digit is kept and the rest is extended upward.
            DIGITS[digitA] + midpoint(a.drop(1), null)
        }
    }

    /** Total length of a key's integer part, read off its head character (null = invalid head). */
    private fun integerLength(head: Char): Int? = when (head) {
        in 'a'..'z' -> head - 'a' + 2
        in '0'..'9' -> 57 - head.code + 2
        else -> null
    }

    private fun integerPart(key: String): String? {
        val head = key.firstOrNull() ?: return null
        val length = integerLength(head) ?: return null
        return if (length <= key.length) key.substring(0, length) else null
    }

    /** Well-formed, canonical (no trailing zero in the fraction), not the smallest integer. */
    private fun isValid(key: String): Boolean {
        val integer = integerPart(key) ?: return false
        // Nothing valid sorts below the bare smallest integer, and a trailing '0' in the fraction
        // leaves no key between, e.g. "a0i" and "a0i0".
        return key.all { it in DIGITS } &&
            key != SMALLEST_INTEGER &&
            !key.substring(integer.length).endsWith('0')
    }

    /** Next integer, or null at 'z…' overflow. Carries keep the head char valid. */
    private fun incrementInteger(x: String): String? {
        val head = x.first()
        val digits = x.substring(1).toCharArray()
        var i = digits.lastIndex
        while (i >= 0) {
            val d = DIGITS.indexOf(digits[i]) + 1
            if (d < DIGITS.length) {
                digits[i] = DIGITS[d]
                return head.toString() + String(digits)
            }
            digits[i] = '0'
            i--
        }
        // Head carry: the new head changes the integer part's length.
        return when {
            head == 'z' -> null
            // "9z" is the largest digit-headed integer; the next is "a0".
            head == '9' -> INTEGER_ZERO
            // The new head's integer is one longer, e.g. "az" becomes "b00".
            head in 'a'..'y' -> "${head + 1}${String(digits)}0" // fits the new head's extra digit
            else -> "${head + 1}${String(digits).substring(1)}"  // digit heads shed one digit
        }
    }

    /** Previous integer, or null at '0…' underflow — mirrors [incrementInteger]. */
    private fun decrementInteger(x: String): String? {
        val head = x.first()
        val digits = x.substring(1).toCharArray()
        var i = digits.lastIndex
        while (i >= 0) {
            val d = DIGITS.indexOf(digits[i]) - 1
            if (d >= 0) {
                digits[i] = DIGITS[d]
                return head.toString() + String(digits)
            }
            digits[i] = DIGITS.last()
            i--
        }
        return when {
            // Mirror of the '9' case: "a0" steps down to "9z".
            head == 'a' -> "9${DIGITS.last()}"
            head == '0' -> null
            head in 'b'..'z' -> "${head - 1}${String(digits).substring(1)}"
            else -> "${head - 1}${String(digits)}${DIGITS.last()}" // digit heads gain one digit
        }
    }

    // ─── Legacy fallback for bounds not in the generator's own format ───

    private fun legacyBetween(before: String?, after: String?): String = when {
        // The invalid bound is the non-null one, so before is set here.
        after == null -> legacyNext(checkNotNull(before))
        before == null -> legacyMidpoint("", after)
        else -> legacyMidpoint(before, after)
    }

    private fun legacyNext(lastKey: String): String {
        val head = lastKey.firstOrNull() ?: return INTEGER_ZERO
        return if (head == '9') INTEGER_ZERO
        else if (head in '0'..'8' || head in 'a'..'y') {
            "${head + 1}${"0".repeat(checkNotNull(integerLength(head + 1)) - 1)}"
        } else {
            "${lastKey}i"
        }
    }

    private fun legacyMidpoint(before: String, after: String): String {
        var index = 0
        while (index < before.length && index < after.length && before[index] == after[index]) index++
        val commonPrefix = before.substring(0, index)
        val loDigit = if (index < before.length) DIGITS.indexOf(before[index]) else -1
        val hiDigit = if (index < after.length) DIGITS.indexOf(after[index]) else DIGITS.length
        // A gap of at least two digits leaves a middle digit to take.
        if (hiDigit - loDigit >= 2) return commonPrefix + DIGITS[loDigit + (hiDigit - loDigit) / 2]
        if (loDigit == -1) return after
        val left = before.substring(index + 1)
        // before's digit is kept and its remainder extended upward.
        return commonPrefix + DIGITS[loDigit] + if (left.isEmpty()) "i" else legacyNext(left)
    }
}
