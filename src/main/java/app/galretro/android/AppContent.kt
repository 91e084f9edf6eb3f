/*
 * Builds the app's root Compose UI from a MainActivity: inside the theme and a full-size surface,
 * it shows the chat interface when the activity's state reports a logged-in session and the login
 * screen otherwise. Each user action is handed over as a small object built around the activity,
 * so the screens trigger activity work through these callbacks rather than being given the
 * activity itself.
 */
package app.galretro.android

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class AppContent(private val activity: MainActivity) {

    @Composable
    fun Content() {
        GalreTroTheme {
            Surface(modifier = Modifier.fillMaxSize()) {
                // The branch is evaluated on each composition, so the visible screen switches only
                // when Content recomposes after loggedIn changes.
                if (activity.state.loggedIn) {
                    // Arguments are passed by position, so their order must match ChatApp's
                    // parameter list exactly when either side changes.
                    ChatApp(
                        activity.state,
                        activity.imageLoader,
                        SelectTarget(activity),
                        LoadOlder(activity),
                        SendMessage(activity),
                        TypingChanged(activity),
                        ToggleReaction(activity),
                        EditMessage(activity),
                        OpenUrl(activity),
                        VoiceSpeakingPoll(activity),
                        CopyToClipboard(activity),
                        DeleteMessage(activity),
                        RequestVoiceJoin(activity),
                        PickMedia(activity),
                        DisconnectClient(activity),
                        SetDisplayName(activity),
                        PickAvatar(activity),
                        ToggleVoiceMute(activity),
                        ToggleVoiceDeafen(activity),
                        SetIdentityColor(activity),
                        SetUserVolume(activity),
                        SetUserMuted(activity),
                        SetAutoplayGifs(activity),
                        SetPttEnabled(activity),
                        SetVadSensitivity(activity),
                        SetPttActive(activity),
                        LeaveVoice(activity),
                        LogoutClient(activity)
                    )
                } else {
                    // Saved server profiles are fetched from the store each time this branch
                    // composes, and the status shown comes from the same state object.
                    LoginScreen(
                        activity.state.status,
                        activity.store.profiles(),
                        QuickConnect(activity),
                        RemoveServerProfile(activity),
                        RegisterAccount(activity),
                        ConnectServer(activity)
                    )
                }
            }
        }
    }
}
