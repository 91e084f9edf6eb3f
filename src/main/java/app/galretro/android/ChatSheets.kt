package app.galretro.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.galretro.core.UserInfo
import kotlin.math.roundToInt

private val IDENTITY_COLORS = listOf("#E57373", "#FFB74D", "#81C784", "#64B5F6", "#BA68C8", "#F06292")

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MembersSheet(state: AppState, loader: ImageLoader, onDismiss: () -> Unit, onUserTap: (UserInfo) -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        val (online, offline) = state.users.partition { it.isOnline }
        LazyColumn(content = MembersSheetLazyContent(online, offline, loader, onUserTap))
    }
}

@Composable
fun MemberSectionHeader(text: String) {
    Text(
        text, style = MaterialTheme.typography.labelSmall, color = GcColors.TextSecondary,
        modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 4.dp),
    )
}

@Composable
fun MemberRow(info: UserInfo, loader: ImageLoader, onUserTap: (UserInfo) -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable { onUserTap(info) }.padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(info.avatarUrl, info.name, info.avatarColor, loader)
        Spacer(Modifier.width(12.dp))
        Text(info.name, Modifier.weight(1f))
        OnlineDot(info.isOnline)
    }
}

@Composable
private fun OnlineDot(online: Boolean) {
    Box(
        Modifier.size(10.dp).background(if (online) Color(0xFF43B581) else GcColors.TextSecondary, CircleShape)
            .semantics { contentDescription = if (online) "online" else "offline" },
    )
}

/** Another user's profile, with "Message" opening the DM with them. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileSheet(user: UserInfo, state: AppState, loader: ImageLoader, onDismiss: () -> Unit, onMessage: (UserInfo) -> Unit) {
    // The sheet may have been opened from an older copy; show the live entry when there is one.
    val live = state.users.firstOrNull { it.id == user.id } ?: user
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            Modifier.fillMaxWidth().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Avatar(live.avatarUrl, live.name, live.avatarColor, loader, 72.dp, state.avatarVersion)
            Text(live.name, style = MaterialTheme.typography.titleLarge)
            OnlineDot(live.isOnline)
            if (live.id != state.myUserId) {
                Button(onClick = ProfileMessageAction(onMessage = onMessage, user = live)) { Text("Message") }
            }
        }
    }
}

/** Own profile: display name, identity colour and avatar. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OwnProfileSheet(
    state: AppState,
    loader: ImageLoader,
    onSaveName: (String) -> Unit,
    onSetColor: (String) -> Unit,
    onPickAvatar: () -> Unit,
    onDismiss: () -> Unit,
) {
    val name = remember { mutableStateOf(state.myDisplayName ?: "") }
    // The state keeps no own avatar url or colour; the latest own message carries them.
    val mine = state.messages.lastOrNull { it.userId == state.myUserId }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(mine?.avatarUrl, name.value.ifBlank { "?" }, mine?.avatarColor, loader, 72.dp, state.avatarVersion)
                Spacer(Modifier.width(12.dp))
                TextButton(onClick = onPickAvatar) { Text("Change avatar") }
            }
            OutlinedTextField(
                value = name.value, onValueChange = EditProfileNameUpdater(name),
                label = { Text("Display name") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
            )
            Text("Identity colour", style = MaterialTheme.typography.labelMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for (hex in IDENTITY_COLORS) {
                    Box(
                        Modifier.size(32.dp).background(parseHexColor(hex) ?: GcColors.Accent, CircleShape)
                            .clickable(onClick = ApplyColorAction(onSetColor, hex))
                            .semantics { contentDescription = hex },
                    )
                }
            }
            Button(onClick = SaveProfileAction(onSaveName, onDismiss, name)) { Text("Save") }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsSheet(
    state: AppState,
    onSetAutoplayGifs: (Boolean) -> Unit,
    onSetPttEnabled: (Boolean) -> Unit,
    onSetVadSensitivity: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            SettingSwitch("Autoplay GIFs", state.autoplayGifs, onSetAutoplayGifs)
            SettingSwitch("Push to talk", state.pttEnabled, onSetPttEnabled)
            Text("Voice sensitivity: ${state.vadSensitivity}")
            Slider(
                value = state.vadSensitivity.toFloat(),
                onValueChange = { onSetVadSensitivity(it.roundToInt()) },
                valueRange = 0f..100f,
            )
        }
    }
}

@Composable
private fun SettingSwitch(text: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(text, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
