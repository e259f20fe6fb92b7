/*
 * Callback that pops the back stack once and drops the Boolean it returns.
 */
package com.cynoro.client.navigation

import androidx.navigation.NavHostController

internal class PopBackStackAction3(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
