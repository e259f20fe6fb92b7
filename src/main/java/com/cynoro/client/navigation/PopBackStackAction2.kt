/*
 * Exposes a single back-stack pop as a callback and ignores whether it succeeded.
 */
package com.cynoro.client.navigation

import androidx.navigation.NavHostController

internal class PopBackStackAction2(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
