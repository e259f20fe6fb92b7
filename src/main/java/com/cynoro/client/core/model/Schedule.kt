/*
 * Two scheduling modes; Repeat falls back to FIXED unless another is given.
 */
package com.cynoro.client.core.model

enum class Schedule { FIXED, FLOATING }
