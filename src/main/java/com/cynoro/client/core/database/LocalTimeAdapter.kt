package com.cynoro.client.core.database

import app.cash.sqldelight.ColumnAdapter
import kotlinx.datetime.LocalTime

/** Stores time-of-day values as their ISO string form. */
internal object LocalTimeAdapter : ColumnAdapter<LocalTime, String> {
    /**
     * This round-trips with encode, because LocalTime.parse accepts the ISO text that toString
     * produces.
     */
    override fun decode(databaseValue: String): LocalTime = LocalTime.parse(databaseValue)

    override fun encode(value: LocalTime): String = value.toString()
}
