/*
 * Wraps a view model as a no-argument function that calls its onReset.
 */
package com.cynoro.client.feature.auth

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ChangePasswordSectionReset(viewModel: Any) : FunctionReferenceImpl(0, viewModel, PasswordResetViewModel::class.java, "onReset", "onReset()V", 0), Function0<Unit> {
    public override fun invoke() {
        (receiver as PasswordResetViewModel).onReset()
    }
}
