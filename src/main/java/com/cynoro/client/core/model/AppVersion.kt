package com.cynoro.client.core.model

/** A dotted version number such as 1.2.2, compared part by part. */
data class AppVersion(val parts: List<Int>) : Comparable<AppVersion> {
    override fun compareTo(other: AppVersion): Int {
        for (i in 0 until maxOf(parts.size, other.parts.size)) {
            val diff = parts.getOrElse(i) { 0 }.compareTo(other.parts.getOrElse(i) { 0 })
            if (diff != 0) return diff
        }
        return 0
    }

    override fun toString(): String = parts.joinToString(".")

    companion object {
        /** The version of this build. */
        val current: AppVersion = AppVersion(listOf(1, 2, 2))

        fun parse(text: String): AppVersion? = text.trim().split('.')
            .map { it.toIntOrNull()?.takeIf { n -> n >= 0 } ?: return null }
            .let(::AppVersion)
    }
}
