/*
 * A suspend action whose invocation returns immediately and has no effect.
 */
package com.cynoro.client.core.data.repository

internal class SetUrgencyWeightsLambda : suspend () -> Unit {
    override suspend fun invoke() {}
}
