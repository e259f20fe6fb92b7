/*
 * Four calendar units, from days up to years, that an interval can be counted in.
 */
package com.cynoro.client.core.model

enum class IntervalUnit {
    DAYS,
    WEEKS,
    MONTHS,
    YEARS
}
