/*
 * An enum that names the two values, DUE_DATE and PRIORITY, for ResortCriterion.
 */
package com.cynoro.client.core.model

enum class ResortCriterion { DUE_DATE, PRIORITY }
