package com.cynoro.client.core.database

import app.cash.sqldelight.ColumnAdapter
import kotlinx.datetime.LocalDate

/** Persists immutable calendar dates as canonical ISO-8601 yyyy-MM-dd text. */
internal object LocalDateAdapter : ColumnAdapter<LocalDate, String> {
    override fun decode(databaseValue: String): LocalDate = LocalDate.parse(databaseValue)

    /**
     * For four-digit years, this text sorts as plain strings in date order.
     */
    override fun encode(value: LocalDate): String = value.toString()
}
