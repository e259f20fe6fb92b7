/*
 * Packages a ListsViewModel receiver as a no-argument function that calls onInvitationsClick; the
 * metadata gives arity zero plus the method's name and signature.
 */
package com.cynoro.client.feature.lists

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class InvitationsClickReference(receiver: Any?) :
    FunctionReferenceImpl(
        0,
        receiver,
        ListsViewModel::class.java,
        "onInvitationsClick",
        "onInvitationsClick()V",
        0,
    ),
    Function0<Unit> {
    override fun invoke() = (receiver as ListsViewModel).onInvitationsClick()
}
