/*
 * Drives MainActivity through Compose test nodes while a TestPeer, registered before each test,
 * sends and receives in channel 1 on the shared test server. Each test first signs a fresh user in
 * and waits until the state targets channel 1. It then acts on the UI and checks both sides: the
 * peer's awaited CoreEvents show what left the app, and waited-for nodes or activity.state show
 * what arrived. Unique names and the per-test tag keep other tests' messages from matching.
 * Tear-down disconnects the app's client on the UI thread before closing the peer.
 */
package app.galretro.android

import android.app.Activity
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.galretro.core.ChatMessage
import app.galretro.core.CoreEvent
import app.galretro.core.RichItem
import java.io.ByteArrayInputStream
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 6-9 through MainActivity against the stand-in, with a second user (the peer) in "general" (id 1), at a phone's size. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h640dp")
class MessagesTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val peer = TestPeer()
    private val peerName = TestServer.uniqueName("peer")
    /**
     * Put into every message text so that hasText and content matches only hit this test's
     * messages, since all tests share one server.
     */
    private val tag = TestServer.uniqueName("t")
    private val activity get() = rule.activity

    @Before fun setUp() {
        peer.register(peerName)
    }

    @After fun tearDown() {
        // DisconnectClient is run on the UI thread, and the peer closes only after the app has
        // disconnected.
        rule.runOnUiThread { DisconnectClient(activity)() }
        peer.close()
    }

    private fun signIn(): String {
        val me = TestServer.uniqueName("me")
        // Registers rather than logs in, so each test has a new account; the wait on Channel(1) is
        // what marks the app as ready to send.
        rule.runOnUiThread { RegisterAccount(activity)(TestServer.address, me, "pw", "") }
        rule.waitUntil(10_000) { activity.state.target == ChatTarget.Channel(1) }
        return me
    }

    /**
     * Sends to channel 1 with no reply fields or attachments, then blocks until the peer's own
     * copy comes back, so the returned message carries the server's id; the peer's earlier events
     * are dropped from its queue.
     */
    private fun fromPeer(text: String): ChatMessage {
        peer.client.sendMessage(1, null, text, null, null, null, emptyList())
        return peer.await<CoreEvent.Chat> { it.message.content == text }.message
    }

    /**
     * Polls for up to 10 s until some node matches, or with present = false until none does;
     * waitUntil throws on timeout.
     */
    private fun waitFor(matcher: SemanticsMatcher, present: Boolean = true) =
        rule.waitUntil(10_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() == present }

    /**
     * Finds the single node with a set-text action, so a second editable field on screen would
     * make this call fail.
     */
    private fun type(text: String) = rule.onNode(hasSetTextAction()).performTextInput(text)

    /**
     * Waits first because messages arrive asynchronously, then long-presses to open the message's
     * action menu.
     */
    private fun longPress(text: String) {
        waitFor(hasText(text))
        rule.onNodeWithText(text).performTouchInput { longClick() }
    }

    @Test fun historyPagesAndSendReplyTypingReachBoth() {
        repeat(55) { fromPeer("$tag old $it") }  // more than the stand-in's page of 50
        val me = signIn()
        // With 55 sent and a page of 50, the first load ends at old 54 and lacks old 0 to old 4,
        // so old 0 only appears after loading earlier messages.
        waitFor(hasText("$tag old 54"))
        // The message list is the one reversed scrollable.
        val list = SemanticsMatcher("reversed list") {
            it.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange)?.reverseScrolling == true
        }
        // The button is at the far end of the reversed list, so it has to be scrolled into view
        // before it can be clicked.
        rule.onNode(list).performScrollToNode(hasText("Load earlier messages"))
        rule.onNodeWithText("Load earlier messages").performClick()
        // Checks the state instead of a node because old 0 may be off screen until it is scrolled
        // to.
        rule.waitUntil(10_000) { activity.state.messages.any { it.content == "$tag old 0" } }
        rule.onNode(list).performScrollToNode(hasText("$tag old 0"))

        peer.client.sendTyping(1, true)
        waitFor(hasText("$peerName is typing…"))
        type("$tag hello")
        // Typing alone must send a typing-start to the peer. After sending, a typing-stop must
        // follow the chat event.
        peer.await<CoreEvent.Typing> { it.author == me && it.isTyping }
        rule.onNodeWithContentDescription("Send").performClick()
        peer.await<CoreEvent.Chat> { it.message.content == "$tag hello" }
        peer.await<CoreEvent.Typing> { it.author == me && !it.isTyping }
        waitFor(hasText("$tag hello"))

        // Keeps the server's message so its id can be compared with the reply's parentId.
        val parent = fromPeer("$tag parent")
        longPress("$tag parent")
        rule.onNodeWithText("Reply").performClick()
        waitFor(hasText("Replying to $peerName"))
        type("$tag child")
        rule.onNodeWithContentDescription("Send").performClick()
        val child = peer.await<CoreEvent.Chat> { it.message.content == "$tag child" }.message
        assertEquals(parent.id, child.parentId)
        // The reply shows a quote line for its parent, and the replying banner goes away once the
        // message is sent.
        waitFor(hasText("↪ $peerName: $tag parent"))
        waitFor(hasText("Replying to $peerName"), present = false)
    }

    @Test fun mentionMarkdownLinkAndCopy() {
        signIn()
        // Leaves off the last character of the name so the suggestion offers the full name;
        // picking it replaces the partial text and adds a trailing space.
        type("hi @${peerName.dropLast(1)}")
        rule.onNodeWithText("@$peerName").performClick()
        rule.onNode(hasSetTextAction()).assert(hasText("hi @$peerName "))
        type("for the **notes**")  // typed after the pick, so at the end of the inserted name
        rule.onNodeWithContentDescription("Send").performClick()
        val sent = peer.await<CoreEvent.Chat> { it.message.content.startsWith("hi @") }.message
        assertEquals("hi @$peerName for the **notes**", sent.content)
        // The mention must travel as a RichItem.Mention for the peer, not only as text.
        assertTrue(sent.rich.any { it is RichItem.Mention && it.username == peerName })

        val raw = "**b$tag** and `c$tag`"
        fromPeer(raw)
        waitFor(hasText("b$tag and c$tag"))
        // Reads the AnnotatedString the node shows, to check that the markers became span styles
        // instead of raw asterisks and backticks.
        val shown = rule.onNodeWithText("b$tag and c$tag").fetchSemanticsNode().config[SemanticsProperties.Text][0]
        assertTrue(shown.spanStyles.any { it.item.fontWeight == FontWeight.Bold && shown.substring(it.start, it.end) == "b$tag" })
        assertTrue(shown.spanStyles.any { it.item.fontFamily == FontFamily.Monospace })

        val url = "https://localhost/l$tag"
        fromPeer(url)
        waitFor(hasText(url))
        // The message text (the link preview card comes after it), tapped on the link's first characters.
        rule.onAllNodesWithText(url)[0].performTouchInput { click(centerLeft + Offset(2f, 0f)) }
        // The tap must start an ACTION_VIEW activity with the URL as its data, read from
        // Robolectric's record of started activities.
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(url, opened.dataString)

        longPress("b$tag and c$tag")
        rule.onNodeWithText("Copy").performClick()
        val clip = activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        // Copy must put the raw markdown source on the clipboard, markers included, not the
        // displayed text.
        assertEquals(raw, clip.getItemAt(0).text.toString())
    }

    @Test fun editReactAndDeleteReachBoth() {
        signIn()
        type("$tag mine")
        rule.onNodeWithContentDescription("Send").performClick()
        val id = peer.await<CoreEvent.Chat> { it.message.content == "$tag mine" }.message.id

        longPress("$tag mine")
        rule.onNodeWithText("Edit").performClick()
        // hasText picks the edit field that already holds the old text, and its whole content is
        // replaced.
        rule.onNode(hasSetTextAction() and hasText("$tag mine")).performTextReplacement("$tag changed")
        rule.onNodeWithText("Save").performClick()
        peer.await<CoreEvent.MessageEdited> { it.messageId == id && it.newContent == "$tag changed" }
        waitFor(hasText("$tag changed"))
        waitFor(hasText("(edited)"))

        longPress("$tag changed")
        // The emoji comes from the full list behind More…. Clicking the resulting chip afterwards
        // removes the user's own reaction, which must leave an empty reaction list.
        rule.onNodeWithText("More…").performClick()
        rule.onNodeWithText("🔥").performClick()
        peer.await<CoreEvent.ReactionsUpdated> { it.messageId == id && it.reactions.any { r -> r.emoji == "🔥" && r.count == 1 } }
        waitFor(hasText("🔥 1"))
        rule.onNodeWithText("🔥 1").performClick()
        peer.await<CoreEvent.ReactionsUpdated> { it.messageId == id && it.reactions.isEmpty() }
        waitFor(hasText("🔥 1"), present = false)

        longPress("$tag changed")
        rule.onNodeWithText("Delete").performClick()
        peer.await<CoreEvent.MessageDeleted> { it.messageId == id }
        waitFor(hasText("$tag changed"), present = false)
    }

    @Test fun attachedImageUploadsShowsForBothAndOpensFullScreen() {
        signIn()
        val name = "img$tag.png"
        // The URI's last segment becomes the display name PngProvider reports, and the stream
        // registered with the resolver supplies the bytes.
        val uri = Uri.parse("content://$AUTHORITY/$name")
        Robolectric.setupContentProvider(PngProvider::class.java, AUTHORITY)
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(PNG))
        // Attach starts an activity for a result; the test answers that same intent with the
        // content URI, as a photo picker would.
        rule.onNodeWithContentDescription("Attach").performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        rule.waitUntil(10_000) { !activity.state.uploading }  // the upload resumes on the main looper

        val sent = peer.await<CoreEvent.Chat> { it.message.attachments.any { a -> a.filename == name } }.message
        assertEquals("image/png", sent.attachments[0].fileType)
        // Fetching the attachment URL through the peer must return exactly the bytes that were
        // picked.
        assertArrayEquals(PNG, peer.client.fetch(sent.attachments[0].url))
        // The image node's content description is the file name, which is how the thumbnail is
        // found.
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription(name).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription(name).performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Full image").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Close").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Full image").fetchSemanticsNodes().isEmpty() }
    }

    /** Serves one PNG as a picked photo: its type and display name. */
    class PngProvider : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = "image/png"
        /**
         * Ignores the projection and selection and returns one row whose only column is the
         * display name, taken from the URI's last segment.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
        /**
         * Writes are not supported: insert returns null, and update and delete report zero rows.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    }

    companion object {
        const val AUTHORITY = "app.galretro.test.png"
        /**
         * Decoded once; the same array feeds the resolver's stream and the byte-for-byte check
         * after upload.
         */
        val PNG: ByteArray = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="
        )
    }
}
