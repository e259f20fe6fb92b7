/*
 * Packages a ListsViewModel receiver as a one-argument function that passes each Invite to
 * onDeclineInvite; the metadata records arity one plus that method's name and JVM signature.
 */
package com.cynoro.client.feature.lists

import com.cynoro.client.core.model.Invite
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class DeclineInviteReference(receiver: Any?) :
    FunctionReferenceImpl(
        1,
        receiver,
        ListsViewModel::class.java,
        "onDeclineInvite",
        "onDeclineInvite(Lcom/cynoro/client/core/model/Invite;)V",
        0,
    ),
    Function1<Invite, Unit> {
    override fun invoke(p0: Invite) = (receiver as ListsViewModel).onDeclineInvite(p0)
}
