/*
 * Groups the callbacks for changing, finishing a change to, and resetting urgency weights.
 */
package com.cynoro.client.feature.settings

import com.cynoro.client.core.model.UrgencyWeights

class UrgencyActions(
    val onChange: (UrgencyWeights) -> Unit,
    val onChangeFinished: () -> Unit,
    val onReset: () -> Unit,
)
