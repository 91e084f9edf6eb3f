package app.galretro.android

import android.content.Intent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * Adapts MainActivity to Compose: every callback passed below reads or calls the activity
 * directly, so the UI holds no state of its own.
 */
class OnCreateContent(private val activity: MainActivity) {

    @Composable
    fun Content() {
        GalreTroTheme {
            Surface(modifier = Modifier.fillMaxSize()) {
                // Chooses between the chat screen and the login screen on each composition, based
                // only on the loggedIn flag.
                if (activity.state.loggedIn) {
                    ChatApp(
                        activity.state,
                        activity.imageLoader,
                        { event -> activity.client.send(event) },
                        { activity.client.clearSearchResults() },
                        { value -> activity.lifecycleScope.launch { activity.searchMessages(value) } },
                        { value -> activity.lifecycleScope.launch { activity.client.createRoom(value) } },
                        { client, room -> activity.client.openDm(client, room) },
                        { client, member -> activity.client.inviteMember(client, member) },
                        { value -> activity.lifecycleScope.launch { activity.client.joinRoom(value) } },
                        { activity.searchMentionCandidates() },
                        { activity.searchMentionCandidate = it },
                        { client -> activity.client.deleteMessage(client) },
                        { uri -> activity.sendAttachment(uri) },
                        { activity.pickExport() },
                        { activity.restoreKeyBackup() },
                        { uri -> activity.uploadAvatar(uri) },
                        { activity.applySettings() },
                        { activity.exportAttachment() },
                        { activity.onImport() },
                        { activity.watchRoom(it) },
                        { room, hide -> activity.client.updateRoom(room, hide) },
                        { client, user -> activity.client.ignoreUser(client, user) },
                        { activity.forgetRoom(it) },
                        { value -> activity.exportPasskey = value },
                        { value -> activity.lifecycleScope.launch { activity.client.loadReactions(value) } },
                        { path -> activity.openAttachment(path) },
                        { activity.client.stop() },
                        { activity.loadProfiles() }
                    )
                } else {
                    // store.profiles() is called again on every recomposition of this branch.
                    LoginScreen(
                        activity.state.status,
                        activity.store.profiles(),
                        {
                            activity.lifecycleScope.launch {
                                activity.client.login(it)
                            }
                        },
                        {
                            // Set before the launch, so the value is already there when the
                            // registration result returns.
                            activity.registerProfile = it
                            activity.register.launch(Intent(activity, RegisterActivity::class.java))
                        },
                        { server, user, password, device ->
                            activity.client.restore(server, user, password, device)
                        },
                        { _, _, _ ->
                            activity.client.stop()
                            activity.loadProfiles()
                        }
                    )
                }
            }
        }
    }
}
