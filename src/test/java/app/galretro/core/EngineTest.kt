/*
 * Drives GcClient directly through TestPeer wrappers against the shared test server; each wrapper
 * owns a client and a queue of its CoreEvents. Each step calls a client method and then awaits the
 * event that should follow, in the order the server sends them: Hello, LoggedIn and SessionReady
 * after register. The use blocks close every peer, disconnecting and destroying its client, even
 * when an assertion fails.
 */
package app.galretro.core

import app.galretro.android.TestPeer
import app.galretro.android.TestServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import java.util.concurrent.TimeUnit

/** The engine through GcClient, built as Core.kt builds it, against the server stand-in. */
class EngineTest {

    @Test
    fun signsInSendsReceivesAndRefusesAWrongPassword() {
        TestPeer().use { alice ->
            TestPeer().use { bob ->
                val name = TestServer.uniqueName("alice")
                // alice registers by hand to check the Hello and the display name; bob goes
                // through register only to get an id.
                alice.client.register(TestServer.address, name, "secret", "Alice")
                assertEquals(1u, alice.await<CoreEvent.Hello>().protocolVersion)
                val me = alice.await<CoreEvent.LoggedIn>()
                assertEquals("Alice", me.displayName)
                val ready = alice.await<CoreEvent.SessionReady>()
                assertTrue(ready.channels.any { it.name == "general" && it.isText })
                assertTrue(ready.channels.any { it.isVoice })
                val bobId = bob.register(TestServer.uniqueName("bob")).userId

                val general = ready.channels.first { it.name == "general" }.id
                // A channel message: no recipient, no parent fields and no rich items.
                alice.client.sendMessage(general, null, "hello bob", null, null, null, emptyList())
                val got = bob.await<CoreEvent.Chat> { it.message.content == "hello bob" }.message
                assertEquals(me.userId, got.userId)
                assertEquals("Alice", got.author)
                // The sender gets its own message back as well.
                alice.await<CoreEvent.Chat> { it.message.content == "hello bob" }

                // A reply carries its parent, and a DM reaches only its recipient.
                alice.client.sendMessage(null, bobId, "psst", got.id, got.author, got.content, emptyList())
                val dm = bob.await<CoreEvent.Chat> { it.message.content == "psst" }.message
                assertEquals(null, dm.channelId)
                assertEquals("hello bob", dm.parentContent)

                // Only the author may edit.
                bob.client.editMessage(got.id, "forged")
                // An edit of a message bob did not write must come back as a ServerError.
                bob.await<CoreEvent.ServerError>()
            }
        }
        TestPeer().use { mallory ->
            mallory.client.connect(TestServer.address, TestServer.uniqueName("nobody"), "wrong")
            mallory.await<CoreEvent.AuthFailed>()
            // No Disconnected follows an AuthFailed.
            assertEquals(null, mallory.events.poll(500, TimeUnit.MILLISECONDS)?.takeIf { it is CoreEvent.Disconnected })
        }
    }

    @Test
    fun tokenSignInRefreshesTheTokenAndLogoutRetiresIt() {
        val name = TestServer.uniqueName("tok")
        // The LoggedIn token from registering, kept after that peer has closed.
        val first = TestPeer().use { it.register(name).token }
        TestPeer().use { peer ->
            peer.client.connectWithToken(TestServer.address, first)
            val fresh = peer.await<CoreEvent.LoggedIn>().token
            // TokenRefreshed must carry the same token as LoggedIn, and it must differ from the
            // one used to connect.
            assertEquals(fresh, peer.await<CoreEvent.TokenRefreshed>().token)
            assertTrue(fresh != first)
            peer.await<CoreEvent.SessionReady>()
            peer.client.logout()
            peer.await<CoreEvent.Disconnected>()
            // After logout, the refreshed token must be refused.
            peer.client.connectWithToken(TestServer.address, fresh)
            peer.await<CoreEvent.AuthFailed>()
        }
    }

    @Test
    fun uploadsAndFetchesAndReportsHttpErrors() {
        TestPeer().use { peer ->
            try {
                // Uploading before any sign-in must fail with CoreException.Http.
                peer.client.upload("a.txt", "text/plain", byteArrayOf(1))
                fail("upload without a session")
            } catch (e: CoreException.Http) {
            }
            peer.register(TestServer.uniqueName("up"))
            // A varying byte pattern, so the round trip would catch reordered or cut-off data and
            // not just a wrong length.
            val bytes = ByteArray(70_000) { (it % 251).toByte() }
            val info = peer.client.upload("data.bin", "application/octet-stream", bytes)
            assertEquals(bytes.size.toULong(), info.size)
            assertArrayEquals(bytes, peer.client.fetch(info.url))
            try {
                // Keeps info.url's part before /files/ so the missing-file request goes to the
                // same server.
                peer.client.fetch(info.url.substringBeforeLast("/files/") + "/files/999999/none")
                fail("fetch of a missing file")
            } catch (e: CoreException.Http) {
                // e.detail is also the assertion message, so it is shown if the check fails.
                assertTrue(e.detail, e.detail.contains("404"))
            }
        }
    }
}
