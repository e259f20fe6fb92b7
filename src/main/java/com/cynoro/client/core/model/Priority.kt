/*
 * Declaration order makes natural enum comparison rank LOW below MEDIUM below HIGH.
 */
package com.cynoro.client.core.model

enum class Priority { LOW, MEDIUM, HIGH }
