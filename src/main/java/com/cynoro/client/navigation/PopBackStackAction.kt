/*
 * Wraps popBackStack as a no-argument callback and discards its Boolean result.
 */
package com.cynoro.client.navigation

import androidx.navigation.NavHostController

internal class PopBackStackAction(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
