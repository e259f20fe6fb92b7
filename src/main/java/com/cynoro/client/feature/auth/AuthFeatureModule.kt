/*
 * Declares the Koin module that supplies the auth view models.
 */
package com.cynoro.client.feature.auth

import org.koin.core.module.dsl.viewModel
import org.koin.core.module.dsl.viewModelOf
import org.koin.core.module.Module
import org.koin.dsl.module

public val authFeatureModule: Module = module {
  viewModelOf(::AuthViewModel)
  viewModelOf(::PasswordResetViewModel)
  // The token comes from caller parameters; the other arguments resolve from Koin.
  viewModel { (token: String) -> VerificationViewModel(token, get(), get()) }
}
