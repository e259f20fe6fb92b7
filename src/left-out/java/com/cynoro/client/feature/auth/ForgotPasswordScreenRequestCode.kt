/*
 * Wraps a view model as a no-argument function that calls its onRequestCode.
 */
package com.cynoro.client.feature.auth

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The leading zero is the arity, matching Function0.
 */
internal class ForgotPasswordScreenRequestCode(viewModel: Any) : FunctionReferenceImpl(0, viewModel, PasswordResetViewModel::class.java, "onRequestCode", "onRequestCode()V", 0), Function0<Unit> {
    public override fun invoke() {
        (receiver as PasswordResetViewModel).onRequestCode()
    }
}
