/*
 * Exposes starting the given tour state as a no-argument callback.
 */
package com.cynoro.client.navigation

/** Starts the tour. */
internal class StartTourAction(private val tourState: TourState) : () -> Unit {
    override fun invoke() = tourState.start()
}
