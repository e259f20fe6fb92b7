/*
 * Merges two flows into Pair values of their latest elements, emitting after both have emitted.
 */
package com.cynoro.client.feature.listdetail

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

private data object UiStatePairFactory {
    suspend operator fun <A : Any, B : Any> invoke(first: Flow<A>, second: Flow<B>): Flow<Pair<A, B>> = combine(first, second, ::Pair)
}
