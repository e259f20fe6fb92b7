package com.cynoro.client.core.data.premium

import com.cynoro.client.core.model.PremiumPlan
import com.cynoro.client.core.model.PremiumStatus
import kotlinx.coroutines.flow.Flow

/** Premium subscription status and payment links. */
public interface PremiumRepository {

    /** Current premium status and its updates. */
    public fun observeStatus(): Flow<PremiumStatus?>

    /** Reloads the premium status. */
    public suspend fun refresh(): Result<Unit>

    /** Starts a trial. */
    public suspend fun startTrial(): Result<Unit>

    /** Link to the checkout page for [plan]. */
    public suspend fun checkoutLink(plan: PremiumPlan): Result<String>

    /** Link to the subscription management portal. */
    public suspend fun portalLink(): Result<String>
}
