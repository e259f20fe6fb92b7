/*
 * Turns popBackStack into a Unit-returning callback by ignoring its result.
 */
package com.cynoro.client.navigation

import androidx.navigation.NavHostController

internal class PopBackStackAction4(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
