/*
 * Checks that SingleInstance.claim on a directory allows one holder at a time. A second claim
 * returns null and triggers the first holder's callback instead of its own, and release makes the
 * directory claimable again.
 */
package com.cynoro.client.desktop

import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SingleInstanceTest {
    @Test
    fun aSecondClaimIsRefusedAndBringsTheFirstToTheFront() {
        val dir = Files.createTempDirectory("cynoro-instance").toFile()
        // Counted down by the first holder's callback. Awaiting it for up to five seconds lets the
        // test pass even if the callback runs after the second claim returns.
        val activated = CountDownLatch(1)
        val first = assertNotNull(SingleInstance.claim(dir) { activated.countDown() })
        try {
            assertNull(SingleInstance.claim(dir) { error("the second copy must not run") })
            assertTrue(activated.await(5, TimeUnit.SECONDS), "the running copy was not asked to show itself")
        } finally {
            // Released in finally so the directory is free even when an assertion fails, which the
            // closing claim depends on.
            first.release()
        }
        // Once released, the next start gets the claim again.
        assertNotNull(SingleInstance.claim(dir) {}).release()
    }
}
