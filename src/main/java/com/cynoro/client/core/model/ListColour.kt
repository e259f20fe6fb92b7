package com.cynoro.client.core.model

/**
 * List colour palette, each colour identified by its [key].
 *
 * [INDIGO] is the fallback for any unknown [key].
 */
enum class ListColour(val key: String) {
    /**
     * Keys are compared exactly and case-sensitively, so renaming a key makes the old value
     * resolve to INDIGO.
     */
    INDIGO("indigo"),
    MOSS("moss"),
    OCHRE("ochre"),
    ROSE("rose"),
    SLATE("slate"),
    PLUM("plum"),
    SAND("sand"),
    SEA("sea"),
    TERRACOTTA("terracotta"),
    DENIM("denim"),
    LILAC("lilac"),
    GRAPHITE("graphite");

    companion object {
        /**
         * Resolve a [key] back to a [ListColour], falling back to
         * [INDIGO] for unknown values.
         */
        fun fromKey(key: String): ListColour =
            entries.firstOrNull { it.key == key } ?: INDIGO
    }
}
