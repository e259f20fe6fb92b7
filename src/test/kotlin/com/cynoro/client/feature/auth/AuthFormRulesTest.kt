/*
 * Checks the submit flags of the auth form states. Each test starts from a valid state and copies
 * it with one field changed, so each assertion isolates a single rule.
 */
package com.cynoro.client.feature.auth

import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** When the auth forms let the user submit. */
class AuthFormRulesTest {

    private val login = AuthUiState(email = "ann@example.com", password = "x")

    @Test
    fun loginNeedsAnEmailAndAnyPassword() {
        assertTrue(login.canSubmit)
        // A whitespace-only email is refused, so the check rejects blank text and not just empty
        // text.
        assertFalse(login.copy(email = " ").canSubmit)
        assertFalse(login.copy(password = "").canSubmit)
        assertFalse(login.copy(isSubmitting = true).canSubmit)
    }

    @Test
    fun registrationAlsoNeedsANameAndEightCharacters() {
        val register = login.copy(mode = AuthFormMode.REGISTER, displayName = "Ann")
        // The one-character password from the login baseline passes login but fails the
        // eight-character minimum for registration.
        assertFalse(register.canSubmit)
        assertTrue(register.passwordTooShort)
        assertTrue(register.copy(password = "12345678").canSubmit)
        assertFalse(register.copy(password = "12345678", displayName = "  ").canSubmit)
    }

    @Test
    fun resetNeedsASixDigitCodeAndEightCharacters() {
        val reset = PasswordResetUiState(step = PasswordResetStep.CODE, email = "ann@example.com", code = "123456", newPassword = "12345678")
        assertTrue(reset.canReset)
        // Five digits and seven characters sit one below each limit, so both refusals test the
        // exact boundary.
        assertFalse(reset.copy(code = "12345").canReset)
        assertFalse(reset.copy(newPassword = "1234567").canReset)
        assertFalse(reset.copy(email = "").canRequestCode)
    }
}
