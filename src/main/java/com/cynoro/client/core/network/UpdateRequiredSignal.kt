package com.cynoro.client.core.network

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * App-scoped "this client is too old for the server" signal, raised when a [appClientPlugin]
 * response comes back `426 Upgrade Required`. Observers collect [updateRequired].
 */
public class UpdateRequiredSignal {
  /**
   * Starts false. StateFlow keeps the latest value, so a late collector still sees a raise.
   * Repeated raises emit nothing new.
   */
  private val raised = MutableStateFlow(false)
  public val updateRequired: StateFlow<Boolean> = raised.asStateFlow()

  public fun raise() {
    raised.value = true
  }

  /** Lowers the signal again. */
  public fun clear() {
    raised.value = false
  }
}
