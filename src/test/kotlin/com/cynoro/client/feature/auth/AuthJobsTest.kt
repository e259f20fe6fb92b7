/*
 * Drives each account job through AuthViewModel, VerificationViewModel and PasswordResetViewModel
 * as the screens helper opens them, against a TestServer whose stub mailbox holds mails as
 * strings. Tests check outcomes by waiting on view-model state, by waiting for session.state to
 * reach LoggedIn, or by counting and reading mails to ANN. Reset codes and verification links are
 * read back from the stub rather than known in advance. Most tests start from signedOut; the
 * change-password test uses withClient signed in as ANN.
 */
package com.cynoro.client.feature.auth

import com.cynoro.client.core.data.TestClient
import com.cynoro.client.core.data.TestClient.Companion.PASSWORD
import com.cynoro.client.core.data.TestServer
import com.cynoro.client.core.data.eventually
import com.cynoro.client.core.data.profile.ProfileRepository
import com.cynoro.client.core.data.session.EmailVerification
import com.cynoro.client.core.data.session.SessionState
import com.cynoro.client.core.data.withClient
import com.cynoro.client.feature.lists.screens
import java.net.URI
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.koin.core.parameter.parametersOf

/** One test per account job, through the auth view models as Koin creates them, against the stub server. */
class AuthJobsTest {

    @Test
    fun accountIsRegisteredAndWaitsForItsEmailToBeVerified() = signedOut { server ->
        screens {
            val auth = open<AuthViewModel>({ it.uiState })
            auth.onSwitchMode(AuthFormMode.REGISTER)
            auth.onDisplayNameChange("Ann")
            // Padded with spaces: the wait below for pendingVerificationEmail == ANN passes only
            // if the form trims the address.
            auth.onEmailChange(" $ANN ")
            auth.onPasswordChange(PASSWORD)

            auth.onSubmit()

            eventually(read = { auth.uiState.value }) { it.pendingVerificationEmail == ANN }
            // One mail, from registration; registering leaves the session signed out until the
            // address is verified.
            assertTrue(verifyMails(server) == 1)
            assertTrue(session.state.value !is SessionState.LoggedIn)
        }
    }

    @Test
    fun unverifiedLoginOffersAResendAndLogsInOnceVerified() = signedOut { server ->
        session.register(ANN, PASSWORD, "Ann").getOrThrow()
        screens {
            val auth = open<AuthViewModel>({ it.uiState })
            auth.onEmailChange(ANN)
            auth.onPasswordChange(PASSWORD)

            auth.onSubmit()
            // Login with an unverified address ends in needsVerification rather than a session,
            // and that state offers a resend.
            val refused = eventually(read = { auth.uiState.value }) { it.needsVerification }
            assertTrue(refused.canResendVerification)
            assertTrue(session.state.value !is SessionState.LoggedIn)

            auth.onResendVerification()
            eventually(read = { auth.uiState.value.infoMessage }) { it?.startsWith("Sent.") == true }
            // Two mails: one sent at registration and one by the resend.
            assertEquals(2, verifyMails(server))

            // Fetching the mailed link verifies the account on the stub server, so the same submit
            // now logs in.
            URI(server.verificationLink(ANN)).toURL().readText()
            auth.onSubmit()
            session.state.first { it is SessionState.LoggedIn }
        }
    }

    @Test
    fun verificationLinkHandedToTheAppIsConfirmedInTheOverlay() = signedOut { server ->
        session.register(ANN, PASSWORD, "Ann").getOrThrow()
        // The token is everything after "token=" in the mailed link.
        val token = server.verificationLink(ANN).substringAfter("token=")
        val verification = get<EmailVerification>()
        screens {
            val auth = open<AuthViewModel>({ it.uiState })
            verification.open(token)
            // open(token) stores the link as pending, and the overlay is created with that token
            // as its Koin parameter.
            val link = verification.pending.value!!
            val overlay = open<VerificationViewModel>({ it.uiState }) { parametersOf(link.token) }

            eventually(read = { overlay.uiState.value.status }) { it == VerificationStatus.VERIFIED }
            overlay.onContinue()

            // onContinue clears the pending link and leaves a message on the login form.
            assertEquals(null, verification.pending.value)
            eventually(read = { auth.uiState.value.infoMessage }) { it == "Email verified — you can log in now." }
            auth.onEmailChange(ANN)
            auth.onPasswordChange(PASSWORD)
            auth.onSubmit()
            session.state.first { it is SessionState.LoggedIn }
        }
    }

    @Test
    fun forgottenPasswordIsResetWithTheMailedCode() = signedOut { server ->
        signUpAndLogOut(server)
        screens {
            val reset = open<PasswordResetViewModel>({ it.uiState })
            // Prefills the email; it is not locked, so it could still be edited.
            reset.onStart(ANN)

            reset.onRequestCode()
            eventually(read = { reset.uiState.value.step }) { it == PasswordResetStep.CODE }
            reset.onCodeChange(mailedCode(server))
            reset.onNewPasswordChange(NEW_PASSWORD)
            assertTrue(reset.uiState.value.canReset)
            reset.onReset()

            eventually(read = { reset.uiState.value.step }) { it == PasswordResetStep.DONE }
        }
        // After the reset the old password no longer works, and the logIn below shows the new one
        // does.
        assertTrue(session.login(ANN, PASSWORD).isFailure)
        logIn(ANN, NEW_PASSWORD)
    }

    @Test
    fun signedInPasswordIsChangedForTheAccountsOwnEmail() = withClient(email = ANN, extraModules = listOf(authFeatureModule)) {
        // Refreshes the profile before the view model's signedInEmail is awaited as non-null
        // below.
        get<ProfileRepository>().refresh().getOrThrow()
        screens {
            val change = open<PasswordResetViewModel>({ it.uiState })
            val email = eventually(read = { change.signedInEmail.value }) { it != null }!!
            // With locked = true, onEmailChange is ignored: the email stays ANN despite the
            // attempt to change it.
            change.onStart(email, locked = true)
            change.onEmailChange("someone@example.com")
            assertEquals(ANN, change.uiState.value.email)

            change.onRequestCode()
            eventually(read = { change.uiState.value.step }) { it == PasswordResetStep.CODE }
            change.onCodeChange(mailedCode(server))
            change.onNewPasswordChange(NEW_PASSWORD)
            change.onReset()

            eventually(read = { change.uiState.value.step }) { it == PasswordResetStep.DONE }
        }
        // Logs out so both passwords can be tried with a fresh login.
        session.logout()
        assertTrue(session.login(ANN, PASSWORD).isFailure)
        logIn(ANN, NEW_PASSWORD)
    }

    /**
     * Runs block against a new TestServer and a TestClient with the auth feature module. use
     * closes the client before the server, even when the block throws.
     */
    private fun signedOut(block: suspend TestClient.(TestServer) -> Unit) {
        TestServer().use { server ->
            TestClient(server, listOf(authFeatureModule)).use { client ->
                runBlocking { client.block(server) }
            }
        }
    }

    /**
     * Creates ANN's account and ends the session, so the reset starts signed out.
     */
    private suspend fun TestClient.signUpAndLogOut(server: TestServer) {
        signUp(ANN)
        session.logout()
    }

    /**
     * Counts mails to ANN that contain " verify ", the text that marks a verification mail in the
     * stub.
     */
    private fun verifyMails(server: TestServer) =
        server.stub.mailbox.count { it.startsWith("MAIL to $ANN:") && " verify " in it }

    /**
     * The reset code is the last space-separated word of the newest reset mail to ANN; last throws
     * if no such mail has arrived.
     */
    private fun mailedCode(server: TestServer) =
        server.stub.mailbox.last { it.startsWith("MAIL to $ANN:") && "password reset code" in it }.substringAfterLast(' ')

    private companion object {
        const val ANN = "ann@example.com"
        const val NEW_PASSWORD = "battery staple 2"
    }
}
