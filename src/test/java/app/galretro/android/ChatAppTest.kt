/*
 * Drives MainActivity under Robolectric against the server at TestServer.address. A TestPeer
 * client acts as a second user that sends messages, watches events and signs in as the same
 * account. Each test signs in with a unique account, waits on activity.state through waitFor, and
 * asserts on both the state and the composed UI. tearDown closes the peer and disconnects. If a
 * session was open, it waits until the activity has handled its own disconnect before the next
 * test starts.
 */
package app.galretro.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.galretro.core.CoreEvent
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 5, 10, 11, 13: the chat screen's drawer, members, profiles and connection, against the stand-in. */
// Tall enough for the whole drawer list.
@Config(qualifiers = "h900dp")
@RunWith(AndroidJUnit4::class)
class ChatAppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val activity get() = rule.activity
    private val server = TestServer.address
    private val peer = TestPeer()
    /**
     * Unique names keep accounts from clashing between tests that share one server.
     */
    private val me = TestServer.uniqueName("me")

    @After fun tearDown() {
        peer.close()
        // This is sampled before DisconnectClient runs, so the wait below happens only when a
        // session was open.
        val online = activity.state.loggedIn
        DisconnectClient(activity)()
        // Let this activity take its own Disconnected, so none reaches the next test's activity.
        if (online) waitFor { !activity.userDisconnect }
    }

    /** Idles the main looper (where engine events land), moving its clock on by [stepMs], until [done] holds. */
    private fun waitFor(stepMs: Long = 0, done: () -> Boolean) {
        // The wait is capped at 15 s, and waitUntil throws if done never holds.
        rule.waitUntil(15_000) {
            // idleFor advances Robolectric's paused looper clock, which lets delayed posts such as
            // a reconnect timer fire. With stepMs at 0, it runs only what is already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            done()
        }
        rule.waitForIdle()
    }

    private fun signIn(register: Boolean = true) {
        // ConnectServer expects the account to exist already, so signIn(register = false) works
        // only after an earlier registration of me.
        if (register) RegisterAccount(activity)(server, me, "pw", "") else ConnectServer(activity)(server, me, "pw")
        // target != null means a conversation has opened, not only that login succeeded.
        waitFor { activity.state.loggedIn && activity.state.target != null }
    }

    private fun channel(name: String) = activity.state.channels.first { it.name == name }
    /**
     * Requiring a click action ignores plain text nodes that have the same words.
     */
    private fun row(text: String) = rule.onNode(hasText(text) and hasClickAction())
    /**
     * Exactly one of channelId and userId is set. A channel id posts to that channel, and a user
     * id sends a DM to that user.
     */
    private fun sendFromPeer(channelId: Long?, userId: Long?, text: String) =
        peer.client.sendMessage(channelId, userId, text, null, null, null, emptyList())

    /** Opens the drawer and clicks its entry [text]. */
    private fun drawerClick(text: String) {
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.waitForIdle()
        row(text).performClick()
        rule.waitForIdle()
    }

    /**
     * Substring matching finds the text inside longer message rows.
     */
    private fun shows(text: String) =
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun unreadBadgesGrowAndClearAndTheLastChannelIsReopened() {
        peer.register(TestServer.uniqueName("peer"))
        signIn()
        drawerClick("# general")
        waitFor { activity.state.target == ChatTarget.Channel(channel("general").id) }
        val random = channel("random").id
        // before captures any unread count already present, so the wait checks for growth of
        // exactly 2.
        val before = channel("random").unreadCount.toLong()
        repeat(2) { sendFromPeer(random, null, "badge-$me-$it") }
        waitFor { channel("random").unreadCount.toLong() == before + 2 }
        // The row's texts are the name and then the badge, for example "# random" and "2" when
        // before is 0.
        row("# random").assertTextEquals("# random", "${before + 2}")

        drawerClick("# random")
        waitFor { activity.state.target == ChatTarget.Channel(random) && shows("badge-$me-1") }
        // Opening the channel clears its badge, so only the name remains.
        row("# random").assertTextEquals("# random")
        sendFromPeer(random, null, "seen-$me")
        waitFor { shows("seen-$me") }
        // A message that arrives while random is on screen is not counted.
        assertEquals(0u, channel("random").unreadCount)

        // Disconnect returns to the login screen; signing in again reopens random.
        drawerClick("Disconnect")
        // Waiting for userDisconnect to fall back to false makes sure the Disconnected event has
        // been handled before signing in again.
        waitFor { !activity.state.loggedIn && !activity.userDisconnect }
        rule.onNodeWithText("Connect").assertExists()
        signIn(register = false)
        // Signing in again reopens the channel that was open at the disconnect, not general.
        assertEquals(ChatTarget.Channel(random), activity.state.target)
    }

    @Test
    fun membersGoOfflineLiveAndProfileMessageOpensDm() {
        val peerName = TestServer.uniqueName("pal")
        val peerId = peer.register(peerName).userId
        signIn()
        val myId = activity.state.myUserId
        rule.onNodeWithContentDescription("Members").performClick()
        // The node must show the peer's name and be marked online, so this also checks the peer's
        // starting presence.
        rule.onNode(hasText(peerName) and hasContentDescription("online")).performClick()
        rule.onNodeWithText("Message").performClick()
        waitFor { activity.state.target == ChatTarget.Dm(peerId) }

        rule.onNode(hasSetTextAction()).performTextInput("dm-out-$me")
        rule.onNodeWithContentDescription("Send").performClick()
        // await blocks until the peer sees a matching Chat. The DM must be addressed to the peer's
        // id.
        assertEquals(peerId, peer.await<CoreEvent.Chat> { it.message.content == "dm-out-$me" }.message.recipientId)
        sendFromPeer(null, myId, "dm-in-$me")
        waitFor { shows("dm-in-$me") }

        // Elsewhere, the peer's DMs count as unread in the drawer.
        drawerClick("# general")
        sendFromPeer(null, myId, "dm-late-$me")
        // A DM that arrives while another conversation is open raises the peer's unread count to
        // 1.
        waitFor { activity.state.users.first { it.id == peerId }.unreadCount == 1L }
        rule.onNode(hasText(peerName) and hasText("1") and hasClickAction()).assertExists()

        // The open members sheet moves the peer to the (long) offline section when it goes.
        rule.onNodeWithContentDescription("Members").performClick()
        // The peer's own disconnect must mark it offline in this client's users list while the
        // sheet is open.
        peer.client.disconnect()
        waitFor { activity.state.users.none { it.id == peerId && it.isOnline } }
        val dots = hasContentDescription("online") or hasContentDescription("offline")
        // Scrolls the list that holds the status dots until the peer's offline row is reached.
        // performScrollToNode fails if that row never appears.
        rule.onNode(hasScrollToNodeAction() and hasAnyDescendant(dots))
            .performScrollToNode(hasText(peerName) and hasContentDescription("offline"))
    }

    @Test
    fun profileChangesReachAnotherUserAndLogOutForgetsTheToken() {
        peer.register(TestServer.uniqueName("watch"))
        signIn()
        val myId = activity.state.myUserId
        val picture = "avatar-of-$me".toByteArray()
        val file = File(activity.cacheDir, "me.png").apply { writeBytes(picture) }

        drawerClick("Profile")
        // The swatch is chosen by its colour string, and the same string must later reach the peer
        // as accentColor.
        rule.onNodeWithContentDescription("#81C784").performClick()
        rule.onNodeWithText("Change avatar").performClick()
        // Robolectric records the picker launch. receiveResult then returns the file's Uri as if
        // the user had chosen me.png.
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitFor { activity.state.status == "avatar updated" }
        rule.onNode(hasSetTextAction() and hasText(me)).performTextReplacement("New $me")
        rule.onNodeWithText("Save").performClick()
        // The rename is checked on the peer's side, through its UserStatus event for this user.
        peer.await<CoreEvent.UserStatus> { it.userId == myId && it.name == "New $me" }

        SendMessage(activity)("hello-$me")
        val message = peer.await<CoreEvent.Chat> { it.message.content == "hello-$me" }.message
        assertEquals("New $me", message.author)
        // The peer's copy of the message carries the new name and colour.
        assertEquals("#81C784", message.accentColor)
        // The avatar URL serves exactly the bytes that were uploaded.
        assertArrayEquals(picture, peer.client.fetch(message.avatarUrl!!))

        drawerClick("Log out")
        waitFor { !activity.state.loggedIn }
        rule.onNodeWithText("Connect").assertExists()
        // Log out removes both the saved token and the last-server entry.
        assertNull(activity.store.get(server)?.token)
        assertNull(activity.store.lastServer)
    }

    @Test
    fun droppedConnectionReconnectsAfterBackoffAndASecondSignInKicks() {
        signIn()
        val target = activity.state.target
        // The connection ends without the user asking for it.
        activity.client.disconnect()
        waitFor { activity.state.connState == ConnState.RECONNECTING }
        rule.onNodeWithText("connection lost - reconnecting...").assertExists()
        // The first retry waits 2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ConnState.RECONNECTING, activity.state.connState)
        // Steps of 250 ms move the clock on until the pending retry comes due and the session is
        // ready again.
        waitFor(stepMs = 250) { activity.state.connState == ConnState.ONLINE && activity.state.loggedIn }
        rule.onAllNodesWithText("connection lost - reconnecting...").assertCountEquals(0)
        // Reconnecting keeps the conversation that was open before the drop.
        assertEquals(target, activity.state.target)

        // Signing in as the same user from the peer client ends this client's session, and the
        // status shows a kicked message.
        peer.client.connect(server, me, "pw")
        peer.await<CoreEvent.SessionReady>()
        waitFor { !activity.state.loggedIn }
        rule.onNodeWithText("kicked: ", substring = true).assertExists()
    }
}
