/*
 * Tests the login screen through MainActivity: typed sign-in, a wrong password, registration,
 * sign-in from a stored token, and forgetting a saved server. Accounts are created by a
 * short-lived TestPeer, so the activity itself starts signed out. restartWith writes profiles
 * through SessionStore and recreates the activity, so the new instance starts from the seeded
 * data. After each test, leaveDisconnected disconnects and, if a session was open, waits until the
 * activity has handled the disconnect.
 */
package app.galretro.android

import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Jobs 1-4: start, sign in, register and saved servers, through MainActivity against the stand-in. */
@RunWith(AndroidJUnit4::class)
class LoginTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val server = TestServer.address

    @After
    fun leaveDisconnected() {
        val activity = rule.activity
        val online = activity.state.loggedIn
        DisconnectClient(activity)()
        // Let this activity take its own Disconnected, so none reaches the next test's activity.
        if (online) waitFor { !activity.userDisconnect }
    }

    /** Idles the main looper (where engine events land) until [done] holds. */
    private fun waitFor(done: () -> Boolean) {
        rule.waitUntil(15_000) {
            // This never advances the looper clock; it only runs work that is already due.
            shadowOf(Looper.getMainLooper()).idle()
            done()
        }
        rule.waitForIdle()
    }

    /** A fresh account on the stand-in, made by another client that then goes away. */
    private fun account(prefix: String): Pair<String, String> {
        val name = TestServer.uniqueName(prefix)
        // use closes the peer once it has registered, which leaves only the name and its token.
        val token = TestPeer().use { it.register(name).token }
        return name to token
    }

    private fun fill(user: String, password: String) {
        // Fields are found by their label text.
        rule.onNodeWithText("Server").performTextInput(server)
        rule.onNodeWithText("Username").performTextInput(user)
        rule.onNodeWithText("Password").performTextInput(password)
    }

    /** Signed in and showing the chat screen: the login form is gone and the general channel is named. */
    private fun awaitChat() {
        waitFor { rule.activity.state.loggedIn && rule.activity.state.target != null }
        // No Connect text remains once the chat screen has replaced the login form.
        rule.onAllNodesWithText("Connect").assertCountEquals(0)
        // Channel names can arrive after loggedIn is set, so this waits separately until general
        // is drawn.
        waitFor { rule.onAllNodesWithText("general", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Puts profiles into the store and starts a new MainActivity that reads them. */
    private fun restartWith(vararg profiles: ServerProfile, last: String? = null) {
        val store = SessionStore(rule.activity)
        profiles.forEach(store::upsert)
        store.lastServer = last
        // The recreated MainActivity reads the profiles and lastServer written just above.
        rule.activityRule.scenario.recreate()
        rule.waitForIdle()
    }

    @Test
    fun signInOpensChatAndStoresProfile() {
        val (name, _) = account("login")
        rule.onNodeWithText("not connected").assertExists()
        fill(name, "pw")
        // performScrollTo runs first because the button may sit below the visible part of the
        // form.
        rule.onNodeWithText("Connect").performScrollTo().performClick()
        awaitChat()

        val store = rule.activity.store
        val saved = store.get(server)
        assertEquals(name, saved?.username)
        assertNotNull(saved?.token)
        // A successful sign-in also records this server as the last one used.
        assertEquals(server, store.lastServer)
    }

    @Test
    fun wrongPasswordShowsLoginFailed() {
        val (name, _) = account("wrongpw")
        fill(name, "not-the-password")
        rule.onNodeWithText("Connect").performScrollTo().performClick()
        waitFor { rule.activity.state.status.startsWith("login failed: ") }
        rule.onNodeWithText("login failed: ", substring = true).assertExists()
        assertFalse(rule.activity.state.loggedIn)
        // A failed login stores no profile for the server.
        assertNull(rule.activity.store.get(server))
    }

    @Test
    fun registeringSignsIn() {
        val name = TestServer.uniqueName("newbie")
        rule.onNodeWithText("Create an account").performScrollTo().performClick()
        fill(name, "pw")
        rule.onNodeWithText("Display name (optional)").performTextInput("New Bie")
        rule.onNodeWithText("Register").performScrollTo().performClick()
        awaitChat()
        // The optional display name becomes myDisplayName.
        assertEquals("New Bie", rule.activity.state.myDisplayName)
        assertEquals(name, rule.activity.store.get(server)?.username)
    }

    @Test
    fun storedTokenSignsInByItself() {
        val (name, token) = account("auto")
        // Setting last to server makes the new activity sign in with the stored token without any
        // typing.
        restartWith(ServerProfile(server, name, token, null), last = server)
        awaitChat()
        // The used token is retired by the server; the fresh one replaces it in the store.
        val saved = rule.activity.store.get(server)
        assertNotNull(saved?.token)
        assertNotEquals(token, saved?.token)
    }

    @Test
    fun forgetRemovesSavedServerAndQuickConnectSignsIn() {
        val (name, token) = account("saved")
        val gone = "localhost:1"
        // With no last server, the activity stays on the login screen and lists both saved
        // profiles.
        restartWith(ServerProfile(gone, "old", "t", 5), ServerProfile(server, name, token, null))
        assertFalse(rule.activity.state.loggedIn)
        rule.onNodeWithText(gone).assertExists()

        rule.onNodeWithContentDescription("Forget $gone").performScrollTo().performClick()
        // Forgetting a server removes its row from the screen and its profile from the store.
        rule.onAllNodesWithText(gone).assertCountEquals(0)
        assertNull(rule.activity.store.get(gone))
        // Only the working server's profile remains.
        assertEquals(listOf(server), rule.activity.store.profiles().map { it.server })

        // With one saved profile left, Quick connect reaches the chat screen through that profile.
        rule.onNodeWithText("Quick connect").performScrollTo().performClick()
        awaitChat()
    }
}
