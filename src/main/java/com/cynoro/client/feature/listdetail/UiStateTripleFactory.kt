/*
 * Merges three flows into Triple values of their latest elements, emitting once all three have
 * emitted.
 */
package com.cynoro.client.feature.listdetail

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

private data object UiStateTripleFactory {
    suspend operator fun <A : Any, B : Any, C : Any> invoke(first: Flow<A>, second: Flow<B>, third: Flow<C>): Flow<Triple<A, B, C>> = combine(first, second, third, ::Triple)
}
