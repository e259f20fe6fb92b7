/*
 * Converts Instant values to and from their toString text for storage; decode relies on
 * Instant.parse, which throws on text it cannot parse.
 */
package com.cynoro.client.core.database

import app.cash.sqldelight.ColumnAdapter
import kotlin.time.Instant

/** Persists projected instants as canonical ISO-8601 text. */
internal object InstantAdapter : ColumnAdapter<Instant, String> {
    override fun decode(databaseValue: String): Instant = Instant.parse(databaseValue)

    override fun encode(value: Instant): String = value.toString()
}
