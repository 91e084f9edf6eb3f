package app.galretro.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.galretro.core.ChatMessage
import app.galretro.core.UserInfo
import kotlinx.coroutines.delay

/** The signed-in screen: drawer, top bar, messages, and the sheets and dialogs over them. */
@Composable
fun ChatApp(
    state: AppState, imageLoader: ImageLoader,
    onSelect: (ChatTarget) -> Unit,
    onLoadOlder: () -> Unit,
    onSend: (String) -> Unit,
    onTyping: (Boolean) -> Unit,
    onToggleReaction: (ChatMessage, String) -> Unit,
    onEdit: (Long, String) -> Unit,
    onOpenUrl: (String) -> Unit,
    onPollSpeaking: () -> Set<Long>,
    onCopy: (String) -> Unit,
    onDelete: (Long) -> Unit,
    onJoinVoice: (Long) -> Unit,
    onAttach: () -> Unit,
    onDisconnect: () -> Unit,
    onSaveName: (String) -> Unit,
    onPickAvatar: () -> Unit,
    onToggleMute: () -> Unit,
    onToggleDeafen: () -> Unit,
    onSetColor: (String) -> Unit,
    onSetUserVolume: (Long, Float) -> Unit,
    onSetUserMuted: (Long, Boolean) -> Unit,
    onSetAutoplayGifs: (Boolean) -> Unit,
    onSetPttEnabled: (Boolean) -> Unit,
    onSetVadSensitivity: (Int) -> Unit,
    onPttPress: (Boolean) -> Unit,
    onLeaveVoice: () -> Unit,
    onLogout: () -> Unit,
) {
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    val showMembers = remember { mutableStateOf(false) }
    val showOwnProfile = remember { mutableStateOf(false) }
    val showSettings = remember { mutableStateOf(false) }
    val actionsFor = remember { mutableStateOf<ChatMessage?>(null) }
    val editing = remember { mutableStateOf<ChatMessage?>(null) }
    val viewingImage = remember { mutableStateOf<String?>(null) }
    val profileUser = remember { mutableStateOf<UserInfo?>(null) }
    val input = remember { mutableStateOf("") }

    // Speaking indicators are polled from the engine while in a voice channel.
    val voiceChannelId = state.voiceChannelId
    LaunchedEffect(voiceChannelId) {
        while (voiceChannelId != null) {
            state.speaking = onPollSpeaking()
            delay(200)
        }
    }

    val target = state.target
    val channel = (target as? ChatTarget.Channel)?.let { t -> state.channels.firstOrNull { it.id == t.id } }
    val peer = (target as? ChatTarget.Dm)?.let { t -> state.users.firstOrNull { it.id == t.userId } }
    val title = when (target) {
        is ChatTarget.Channel -> "# ${channel?.name ?: ""}"
        is ChatTarget.Dm -> peer?.name ?: "Direct message"
        null -> "Chat"
    }
    val subtitle = when (target) {
        is ChatTarget.Channel -> channel?.description ?: state.status
        is ChatTarget.Dm -> if (peer?.isOnline == true) "online" else "offline"
        null -> state.status
    }
    val mentionNames = (state.users.map { it.name } + listOfNotNull(state.myDisplayName)).map { it.lowercase() }.toSet()
    // Candidates for the "@word" being typed at the end of the input, if any.
    val text = input.value
    val query = text.substringAfterLast('@', "").takeIf { '@' in text && ' ' !in it }
    val mentionCandidates = if (query == null) emptyList()
        else state.users.filter { it.name.startsWith(query, ignoreCase = true) }

    val content = ChatAppContent(
        state, imageLoader, onToggleMute, onToggleDeafen, onLeaveVoice, onPttPress,
        onSetUserVolume, onSetUserMuted, target, mentionNames, onLoadOlder, onToggleReaction,
        onOpenUrl, mentionCandidates, onTyping, title, onAttach, onSend,
        actionsFor, viewingImage, profileUser, input,
    )
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ChatDrawer(
                state, imageLoader, scope, drawerState, onSelect, onJoinVoice,
                onOwnProfile = { showOwnProfile.value = true },
                onSettings = { showSettings.value = true },
                onDisconnect = onDisconnect, onLogout = onLogout,
            )
        },
    ) {
        Scaffold(
            topBar = { ChatAppTopBarContent(title, subtitle, scope, drawerState, showMembers) },
        ) { padding -> content(padding) }
    }

    if (showMembers.value) {
        MembersSheet(state, imageLoader, onDismiss = { showMembers.value = false }) {
            showMembers.value = false
            profileUser.value = it
        }
    }
    profileUser.value?.let { user ->
        ProfileSheet(user, state, imageLoader, onDismiss = { profileUser.value = null }) {
            onSelect(ChatTarget.Dm(it.id))
            profileUser.value = null
        }
    }
    if (showOwnProfile.value) {
        OwnProfileSheet(state, imageLoader, onSaveName, onSetColor, onPickAvatar) { showOwnProfile.value = false }
    }
    if (showSettings.value) {
        SettingsSheet(state, onSetAutoplayGifs, onSetPttEnabled, onSetVadSensitivity) { showSettings.value = false }
    }
    actionsFor.value?.let { message ->
        // The dialog dismisses itself before running an action.
        MessageActionsDialog(
            message = message,
            isOwn = message.userId == state.myUserId,
            onDismiss = { actionsFor.value = null },
            onReact = { onToggleReaction(message, it) },
            onReply = { state.replyTo = message },
            onCopy = { onCopy(message.content) },
            onEdit = { editing.value = message },
            onDelete = { onDelete(message.id) },
        )
    }
    editing.value?.let { message ->
        EditMessageDialog(
            initial = message.content,
            onDismiss = { editing.value = null },
            onConfirm = {
                onEdit(message.id, it)
                editing.value = null
            },
        )
    }
    viewingImage.value?.let { url ->
        FullImageViewer(url = url, loader = imageLoader, onDismiss = { viewingImage.value = null })
    }
}

@Composable
fun ChatAppTitle(title: String, subtitle: String) {
    Column {
        Text(title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(
            subtitle, style = MaterialTheme.typography.bodySmall, color = GcColors.TextSecondary,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
fun ConnectionBanner(text: String) {
    Text(
        text, color = Color.White, style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.fillMaxWidth().background(GcColors.Danger).padding(8.dp),
    )
}

/** Unread-count pill. */
@Composable
fun UnreadBadge(count: Long) {
    Box(Modifier.background(GcColors.Accent, RoundedCornerShape(50)).padding(horizontal = 6.dp, vertical = 1.dp)) {
        Text("$count", color = Color.White, style = MaterialTheme.typography.labelSmall)
    }
}
