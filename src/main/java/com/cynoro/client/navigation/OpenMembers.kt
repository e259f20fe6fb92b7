/*
 * Callback that navigates to the members screen of a given list.
 */
package com.cynoro.client.navigation

import androidx.navigation.NavHostController
import com.cynoro.client.core.model.ListId
import com.cynoro.client.feature.listdetail.members.MembersRoute

internal class OpenMembers(private val navController: NavHostController) : (ListId) -> Unit {
    /**
     * Only the id's raw value goes into the route.
     */
    override fun invoke(id: ListId) = navController.navigate(MembersRoute(id.value))
}
