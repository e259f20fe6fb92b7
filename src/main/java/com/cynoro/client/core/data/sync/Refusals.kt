package com.cynoro.client.core.data.sync

/**
 * Counts of items the backend refused: the total [count] and the part of it
 * refused for exceeding the free tier ([overFreeTier]).
 */
data class Refusals(val count: Int, val overFreeTier: Int = 0)
