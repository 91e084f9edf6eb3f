package app.galretro.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap

import app.galretro.core.ChannelInfo
import app.galretro.core.ChatMessage
import app.galretro.core.CoreEvent
import app.galretro.core.UserInfo
import app.galretro.core.VoiceParticipant

/** Mutable UI model, fed by [CoreEvent]s. Compose observes the lists. */
class AppState {
    var status by mutableStateOf("not connected")
    var loggedIn by mutableStateOf(false)
    var connState by mutableStateOf(ConnState.ONLINE)
    var myUserId by mutableStateOf(0L)
    var myDisplayName by mutableStateOf<String?>(null)

    var avatarVersion by mutableStateOf(0)
    var channels: SnapshotStateList<ChannelInfo> = mutableStateListOf<ChannelInfo>()
    var users: SnapshotStateList<UserInfo> = mutableStateListOf<UserInfo>()

    var target by mutableStateOf<ChatTarget?>(null)

    /** Messages of all chats; [messagesFor] picks out one chat's share. */
    val messages = mutableStateListOf<ChatMessage>()

    /**
     * Plain set, not observed by Compose.
     */
    val historyRequested = mutableSetOf<String>()
    val hasMore: SnapshotStateMap<String, Boolean> = mutableStateMapOf<String, Boolean>()
    val typingAuthors: SnapshotStateMap<Long, String> = mutableStateMapOf<Long, String>()
    /**
     * Plain field; changing it does not recompose.
     */
    var selfTyping = false
    var replyTo by mutableStateOf<ChatMessage?>(null)
    var uploading by mutableStateOf(false)
    var autoplayGifs by mutableStateOf(false)
    var voiceChannelId by mutableStateOf<Long?>(null)
    var voiceParticipants by mutableStateOf<List<VoiceParticipant>>(emptyList())
    var speaking by mutableStateOf<Set<Long>>(emptySet())
    var selfMuted by mutableStateOf(false)
    var selfDeafened by mutableStateOf(false)
    var selfTransmitting by mutableStateOf(false)
    var pttEnabled by mutableStateOf(false)
    var vadSensitivity by mutableStateOf(60)
    val userVolumes: SnapshotStateMap<Long, Float> = mutableStateMapOf<Long, Float>()
    val userMutes: SnapshotStateMap<Long, Boolean> = mutableStateMapOf<Long, Boolean>()

    /** Messages belonging to [target], in list order. */
    fun messagesFor(target: ChatTarget): List<ChatMessage> =
        when (target) {
            is ChatTarget.Channel -> messages.filter { it.channelId == target.id }
            is ChatTarget.Dm ->
                messages.filter {
                    // Matches both directions of the conversation: peer as author or as recipient.
                    it.channelId == null && (it.userId == target.userId || it.recipientId == target.userId)
                }
        }

    fun userFor(msg: ChatMessage): UserInfo =
        users.firstOrNull { it.id == msg.userId }
            ?: UserInfo(
                id = msg.userId, name = msg.author, avatarUrl = msg.avatarUrl,
                avatarColor = msg.avatarColor, accentColor = msg.accentColor,
                isOnline = false, unreadCount = 0, isRecentDm = false,
            )

    fun clearUnread(userId: Long) {
        val i = users.indexOfFirst { it.id == userId }
        if (i >= 0) users[i] = users[i].copy(unreadCount = 0)
    }

    fun clearChannelUnread(channelId: Long) {
        val i = channels.indexOfFirst { it.id == channelId }
        if (i >= 0) channels[i] = channels[i].copy(unreadCount = 0u)
    }

    /** Apply one event from the core. */
    fun apply(event: CoreEvent) {
        when (event) {
            is CoreEvent.Hello -> status = "server ${event.serverVersion}"

            is CoreEvent.LoggedIn -> {
                loggedIn = true
                myUserId = event.userId
                myDisplayName = event.displayName ?: event.username
                status = event.username
            }

            is CoreEvent.SessionReady -> {
                channels.clear()
                channels.addAll(event.channels)
                users.clear()
                // Relies on LoggedIn having set myUserId first; otherwise the own entry stays in
                // the list.
                users.addAll(event.users.filter { it.id != myUserId })
            }

            is CoreEvent.Chat -> {
                val message = event.message
                merge(listOf(message))
                // Merge first so own messages still appear; only unread counting is skipped for
                // them.
                if (message.userId == myUserId) return

                // Never count what's already on screen.
                if (message.channelId == null) {
                    // A DM from a peer missing from users bumps nothing.
                    if ((target as? ChatTarget.Dm)?.userId != message.userId) {
                        val i = users.indexOfFirst { it.id == message.userId }
                        if (i >= 0) {
                            // Every counted DM also marks its peer as a recent DM.
                            users[i] = users[i].copy(unreadCount = users[i].unreadCount + 1, isRecentDm = true)
                        }
                    }
                } else {
                    if ((target as? ChatTarget.Channel)?.id != message.channelId) {
                        val i = channels.indexOfFirst { it.id == message.channelId }
                        if (i >= 0) {
                            channels[i] = channels[i].copy(unreadCount = channels[i].unreadCount + 1u)
                        }
                    }
                }
            }

            is CoreEvent.History -> {
                merge(event.messages)
                // The key comes from the first message only; an empty page leaves hasMore
                // unchanged. A DM is keyed by the other party: from me (myUserId 5) to 9, or from
                // 9 to me, both give "d:9".
                event.messages.firstOrNull()?.let { first ->
                    val key = first.channelId?.let { "c:$it" }
                        ?: "d:${if (first.userId == myUserId) first.recipientId else first.userId}"
                    hasMore[key] = event.hasMore
                }
            }

            is CoreEvent.MessageEdited -> {
                // Edits for messages not held are ignored.
                val i = messages.indexOfFirst { it.id == event.messageId }
                if (i >= 0) messages[i] = messages[i].copy(content = event.newContent, isEdited = true)
            }

            is CoreEvent.MessageDeleted ->
                messages.removeAll { it.id == event.messageId }

            is CoreEvent.ReactionsUpdated -> {
                val i = messages.indexOfFirst { it.id == event.messageId }
                if (i >= 0) {
                    messages[i] = messages[i].copy(
                        reactions = event.reactions,
                    )
                }
            }

            is CoreEvent.UserStatus -> {
                val i = users.indexOfFirst { it.id == event.userId }
                if (i >= 0) {
                    users[i] = users[i].copy(
                        isOnline = event.isOnline,
                        name = event.name ?: users[i].name,
                    )
                }
            }

            is CoreEvent.VoiceParticipants -> voiceParticipants = event.participants

            is CoreEvent.Typing -> {
                // Built in the same "c:"/"d:" form as the history keys. Events for any chat other
                // than the open one are dropped.
                val key = event.channelId?.let { "c:$it" } ?: "d:${event.userId}"
                if (key == target?.key) {
                    if (event.isTyping) typingAuthors[event.userId] = event.author
                    else typingAuthors.remove(event.userId)
                }
            }

            is CoreEvent.ServerError -> status = "server error: ${event.message}"

            else -> {}
        }
    }

    /**
     * Upserts by message id, so a message seen both live and in history is stored once. New ids
     * trigger a sort by id, keeping the list ascending: [1, 2, 4] plus 3 gives [1, 2, 3, 4].
     * Replacing an existing id keeps its position and skips the sort.
     */
    private fun merge(incoming: List<ChatMessage>) {
        var appended = false
        for (message in incoming) {
            val i = messages.indexOfFirst { it.id == message.id }
            if (i < 0) {
                messages.add(message)
                appended = true
            } else {
                messages[i] = message
            }
        }
        if (appended && messages.size > 1) messages.sortBy { it.id }
    }

    /**
     * avatarVersion, autoplayGifs, pttEnabled, vadSensitivity, userVolumes and userMutes are left
     * as they are, so they carry over to the next session.
     */
    fun reset(message: String) {
        loggedIn = false
        connState = ConnState.ONLINE
        myUserId = 0
        myDisplayName = null
        channels.clear()
        users.clear()
        messages.clear()
        historyRequested.clear()
        hasMore.clear()
        typingAuthors.clear()
        selfTyping = false
        replyTo = null
        uploading = false
        voiceChannelId = null
        voiceParticipants = emptyList()
        speaking = emptySet()
        selfTransmitting = false
        selfMuted = false
        selfDeafened = false
        target = null
        status = message
    }
}
