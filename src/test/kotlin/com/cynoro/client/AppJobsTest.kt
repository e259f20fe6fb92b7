package com.cynoro.client

import com.cynoro.client.core.data.TestClient.Companion.PASSWORD
import com.cynoro.client.core.data.TestServer
import com.cynoro.client.core.data.session.EmailVerification
import com.cynoro.client.core.data.session.SessionState
import com.cynoro.client.core.data.session.VerificationOutcome
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/** The app's own jobs: which screen the session picks, and a verification link handed over at start. */
class AppJobsTest {

    @Test
    fun theSessionPicksTheAccountScreenThenTheShell(): Unit = TestServer().use { server ->
        appClient(server).use { client ->
            runBlocking {
                val app = client.koin.get<AppViewModel>()
                // Logged out: App shows AuthScreen.
                assertEquals(SessionState.LoggedOut, app.session.first { it != SessionState.Loading })

                client.signUp("ann@example.com")

                // Logged in: App shows AppShell.
                assertIs<SessionState.LoggedIn>(app.session.first { it is SessionState.LoggedIn })
            }
        }
    }

    @Test
    fun aVerificationLinkGivenAsTheArgumentOpensTheOverlay(): Unit = TestServer().use { server ->
        appClient(server).use { client ->
            runBlocking {
                client.session.register("ann@example.com", PASSWORD, "Ann").getOrThrow()
                val verification = client.get<EmailVerification>()
                assertNull(verification.pending.value)

                openVerificationLink(arrayOf(server.verificationLink("ann@example.com")), verification)

                // App shows VerificationScreen while a link is pending; its view model verifies the token.
                val pending = assertNotNull(verification.pending.value)
                assertEquals(VerificationOutcome.VERIFIED, verification.verify(pending.token).getOrThrow())
                client.logIn("ann@example.com")
            }
        }
    }
}
