/*
 * Holds one nullable maxKey value, the only column of a query result row.
 */
package com.cynoro.client.core.database

public data class MaxOrderingKeyForList(
    public val maxKey: String?,
)
