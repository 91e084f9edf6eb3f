/*
 * Runs the app's single screen as a bridge between the shared core client, the observable UI state
 * and the persisted session store. Core events arrive through a callback installed in onCreate,
 * are posted to the main looper and routed by handleEvent into state changes, store updates and
 * reconnect scheduling. UI actions go the other way: they mutate state, persist preferences and
 * call the client. Reconnects use a single Handler runnable with capped exponential backoff, and
 * voice joins wait for microphone permission before the foreground service starts. The store must
 * be created in onCreate before any event is handled or any method touches it.
 */
package app.galretro.android

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.lifecycle.lifecycleScope
import app.galretro.core.AttachmentInfo
import app.galretro.core.ChatMessage
import app.galretro.core.CoreEvent
import app.galretro.core.GcClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    /**
     * Read from Core on every access rather than cached, so every call goes to whatever client
     * Core currently holds.
     */
    val client: GcClient get() = Core.client

    lateinit var store: SessionStore
        private set
    val state = AppState()
    /**
     * The lambda hands the loader the client lazily, through the same getter.
     */
    val imageLoader = ImageLoader { client }

    // Set when the user disconnects on purpose so the resulting Disconnected
    // event doesn't kick off an auto-reconnect.
    var userDisconnect = false
    /**
     * Backoff exponent for scheduleReconnect; it grows with each scheduled retry and is reset to
     * zero on LoggedIn.
     */
    private var reconnectAttempt = 0
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One shared instance, so removeCallbacks can cancel exactly the retry that was queued.
     */
    private val reconnectRunnable = Runnable { attemptReconnect() }
    /**
     * Key for every profile lookup and update in the store; quickConnect sets it before
     * connecting.
     */
    var lastServer = ""

    // Photo picker that sends the chosen image as a message attachment.
    val mediaPicker = registerForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri -> if (uri != null) sendAttachment(uri) }

    // Separate picker + upload path for the profile avatar.
    private val avatarPicker = registerForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri -> if (uri != null) uploadAvatar(uri) }

    private fun sendAttachment(uri: Uri) {
        // Without an open conversation there is nowhere to send, so the uploading flag is never
        // raised.
        val target = state.target ?: return
        state.uploading = true
        // The target is captured before launch, so the attachment still goes to the original
        // conversation if the user switches mid-upload; file reads and the upload run on IO and
        // the send runs back on the main dispatcher.
        lifecycleScope.launch {
            try {
                val (bytes, filename, mime) = withContext(Dispatchers.IO) { readAttachment(uri) }
                val info = withContext(Dispatchers.IO) { uploadAttachment(filename, mime, bytes) }
                // Empty text with one attachment; any pending reply is attached and then cleared.
                dispatchSend(target, "", listOf(info))
            } catch (e: Exception) {
                state.status = "upload failed: ${e.message}"
            } finally {
                // Clears the flag on success, on failure and on coroutine cancellation alike.
                state.uploading = false
            }
        }
    }

    private fun uploadAvatar(uri: Uri) {
        lifecycleScope.launch {
            try {
                val (bytes, filename, mime) = withContext(Dispatchers.IO) { readAvatar(uri) }
                withContext(Dispatchers.IO) { uploadAvatarBytes(filename, mime, bytes) }
                // Drops cached images so the new avatar is fetched again, and bumping
                // avatarVersion signals the change to state readers.
                imageLoader.clear()
                state.avatarVersion++
                state.status = "avatar updated"
            } catch (e: Exception) {
                state.status = "avatar upload failed: ${e.message}"
            }
        }
    }

    // --- helpers used from the UI ---

    fun copyToClipboard(text: String) {
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("message", text))
    }

    fun openUrl(url: String) {
        try {
            val u = if (url.startsWith("http", true)) url else "https://$url"
            // When no app can handle the intent, startActivity throws and the catch reports it in
            // the status line.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u)))
        } catch (e: Exception) {
            state.status = "couldn't open link"
        }
    }

    /**
     * Always runs on the main thread, because the onEvent callback posts every event to
     * mainHandler.
     */
    private fun handleEvent(event: CoreEvent) {
        when (event) {
            is CoreEvent.LoggedIn -> {
                reconnectAttempt = 0
                // A successful login resets the backoff and cancels any pending retry.
                mainHandler.removeCallbacks(reconnectRunnable)
                state.connState = ConnState.ONLINE
                val existing = store.get(lastServer)
                // Replaces username and token but carries over the stored last channel, so
                // restoreTarget can reopen it.
                store.upsert(ServerProfile(lastServer, event.username, event.token,
                    existing?.lastChannelId))
                store.setLastServer(lastServer)
                state.apply(event)
            }
            is CoreEvent.TokenRefreshed -> store.setToken(lastServer, event.token)
            is CoreEvent.SessionReady -> {
                state.apply(event)
                // Channels are only known after SessionReady, so the target is restored
                // afterwards.
                restoreTarget()
            }
            is CoreEvent.AuthFailed -> {
                mainHandler.removeCallbacks(reconnectRunnable)
                // With the token cleared, a later Disconnected resets instead of reconnecting, and
                // startup skips the quick login.
                store.clearToken(lastServer)
                stopVoice()
                state.reset("login failed: ${event.message}")
            }
            is CoreEvent.Kicked -> {
                mainHandler.removeCallbacks(reconnectRunnable)
                stopVoice()
                state.reset("kicked: ${event.reason}")
            }
            is CoreEvent.Disconnected -> onDisconnected(event.reason)
            else -> state.apply(event)
        }
    }

    // Tears down the local voice session and the foreground service.
    fun stopVoice() {
        if (state.voiceChannelId != null || client.voiceIsActive()) {
            client.voiceLeave()
            VoiceService.stop(this)
            state.voiceChannelId = null
            state.voiceParticipants = emptyList()
            state.speaking = emptySet()
        }
    }

    private fun onDisconnected(reason: String) {
        // Drop any live voice session.
        stopVoice()
        // The flag is consumed here, so only the single disconnect the user asked for skips
        // reconnection.
        if (userDisconnect) {
            userDisconnect = false
            state.reset("disconnected")
            return
        }
        val profile = store.get(lastServer)
        // Reconnects only when a session was established and a token is stored; otherwise state is
        // reset with the reason.
        if (state.loggedIn && profile?.token != null) {
            state.connState = ConnState.RECONNECTING
            // Clearing the history markers lets restoreTarget request history again once the new
            // session is ready.
            state.historyRequested.clear()
            scheduleReconnect()
        } else {
            state.reset("disconnected: $reason")
        }
    }

    private fun scheduleReconnect() {
        // Attempts 0 to 3 wait 2, 4, 8 and 16 seconds; from attempt 4 the shift stays at 4, giving
        // 32000 ms, which is capped to 30000.
        val delay = minOf(30_000L, 2000L * (1L shl minOf(reconnectAttempt++, 4)))
        mainHandler.postDelayed(reconnectRunnable, delay)
    }

    private fun attemptReconnect() {
        val profile = store.get(lastServer) ?: return
        val token = profile.token ?: return
        // A retry that fires after a reset or a completed login finds another state and does
        // nothing.
        if (state.connState == ConnState.RECONNECTING) {
            client.connectWithToken(lastServer, token)
        }
    }

    // Preserve the selected context across a reconnect: re-request history for
    // the open conversation (or restore the last channel on first connect).
    private fun restoreTarget() {
        val cur = state.target
        if (cur == null) {
            val textChannels = state.channels.filter { it.isText }
            val last = store.get(lastServer)?.lastChannelId
            // Prefers the stored last channel if it is still a text channel, then the first text
            // channel; with no text channels nothing is selected.
            val pick = textChannels.firstOrNull { it.id == last } ?: textChannels.firstOrNull() ?: return
            selectTarget(ChatTarget.Channel(pick.id))
        } else if (state.historyRequested.add(cur.key)) {
            when (cur) {
                is ChatTarget.Channel -> client.requestHistory(cur.id, null)
                is ChatTarget.Dm -> client.requestPrivateHistory(cur.userId, null)
            }
        }
    }

    fun quickConnect(profile: ServerProfile) {
        lastServer = profile.server
        state.status = "signing in to ${profile.server}..."
        // Requires a non-null token; the call in onCreate filters for one before calling.
        client.connectWithToken(profile.server, profile.token!!)
    }

    fun selectTarget(target: ChatTarget) {
        // Typing ends in the conversation being left, so the next keystroke starts it in the new one.
        typingChanged(false)
        state.target = target
        state.typingAuthors.clear()   // the previous convo's indicator is stale
        when (target) {
            is ChatTarget.Channel -> {
                client.markRead(target.id)
                state.clearChannelUnread(target.id)
                store.setLastChannel(lastServer, target.id)
                // History is fetched once per conversation key until a reconnect clears the
                // markers.
                if (state.historyRequested.add(target.key))
                    client.requestHistory(target.id, null)
            }
            is ChatTarget.Dm -> {
                state.clearUnread(target.userId)
                if (state.historyRequested.add(target.key))
                    client.requestPrivateHistory(target.userId, null)
            }
        }
    }

    fun loadOlder() {
        val target = state.target ?: return
        // The first message in the list serves as the paging cursor; with no messages loaded there
        // is nothing to page from.
        val oldest = state.messagesFor(target).firstOrNull() ?: return
        val before = oldest.id
        when (target) {
            is ChatTarget.Channel -> client.requestHistory(target.id, before)
            is ChatTarget.Dm -> client.requestPrivateHistory(target.userId, before)
        }
    }

    fun sendMessage(text: String) {
        val target = state.target ?: return
        dispatchSend(target, text, emptyList())
        // Sending ends the typing indicator; typingChanged sends nothing if it was already off.
        typingChanged(false)
    }

    private fun dispatchSend(target: ChatTarget, text: String, attachments: List<AttachmentInfo>) {
        val r = state.replyTo
        // Exactly one of channelId and peerUserId is non-null, depending on the kind of target.
        val channelId = (target as? ChatTarget.Channel)?.id
        val peerUserId = (target as? ChatTarget.Dm)?.userId
        client.sendMessage(
            channelId, peerUserId, text,
            r?.id, r?.author, r?.content, attachments,
        )
        state.replyTo = null
    }

    fun typingChanged(isTyping: Boolean) {
        val target = state.target ?: return
        // Sends only on a change, so repeated keystrokes don't resend the same typing state.
        if (isTyping == state.selfTyping) return
        state.selfTyping = isTyping
        when (target) {
            is ChatTarget.Channel -> client.sendTyping(target.id, isTyping)
            is ChatTarget.Dm -> client.sendTypingDm(target.userId, isTyping)
        }
    }

    fun toggleReaction(msg: ChatMessage, emoji: String) {
        // Removes the reaction if the user already reacted with this emoji, and adds it otherwise.
        if (msg.reactions.any { it.emoji == emoji && it.reacted })
            client.removeReaction(msg.id, emoji) else client.addReaction(msg.id, emoji)
    }

    // --- profile / avatar ---

    fun setDisplayName(name: String) {
        client.setDisplayName(name)
        // A blank name is kept locally as null.
        state.myDisplayName = name.ifBlank { null }
    }

    fun setIdentityColor(hex: String) = client.setIdentityColor(hex)

    fun pickAvatar() {
        avatarPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }

    // --- voice ---

    // Join a voice channel, asking for microphone (and, on Android 13+, the
    // notification needed by the foreground service) permission first.
    // Joining is deferred to the permission callback so an immediate join
    // can't hit a missing RECORD_AUDIO.
    private var pendingVoiceChannel: Long? = null

    fun requestVoiceJoin(channelId: Long) {
        val needed = buildList {
            add(Manifest.permission.RECORD_AUDIO)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Only the microphone grant decides; the notification permission is requested alongside it
        // but is never required.
        val granted = checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        if (granted) beginVoice(channelId) else {
            pendingVoiceChannel = channelId
            voicePermission.launch(needed.toTypedArray())
        }
    }

    /**
     * Registered as a property initializer, so the registration happens during construction,
     * before the activity starts.
     */
    private val voicePermission = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { perms ->
        val audioOk = perms[Manifest.permission.RECORD_AUDIO] == true
        val channelId = pendingVoiceChannel
        // Cleared before use, so a later, unrelated permission result can't start a join.
        pendingVoiceChannel = null
        // A denied notification permission doesn't block the join; only a missing microphone grant
        // sets the status message.
        if (audioOk && channelId != null) beginVoice(channelId)
        else if (!audioOk) state.status = "microphone permission needed for voice"
    }

    private fun beginVoice(channelId: Long) {
        val prev = state.voiceChannelId
        // Switching channels leaves the previous one first; joining the same channel again doesn't
        // leave.
        if (prev != null && prev != channelId) client.voiceLeave()
        state.voiceChannelId = channelId
        // Each join starts unmuted and undeafened.
        state.selfMuted = false
        state.selfDeafened = false
        // Apply the persisted push-to-talk and sensitivity preferences.
        client.voiceSetPttEnabled(state.pttEnabled)
        client.voiceSetVadSensitivity(state.vadSensitivity)
        client.voiceJoin(channelId)
        VoiceService.start(this)
    }

    fun setPttEnabled(enabled: Boolean) {
        state.pttEnabled = enabled
        // Updates state, persists the value and applies it live, in that order; setVadSensitivity
        // follows the same pattern.
        store.setPttEnabled(enabled)
        client.voiceSetPttEnabled(enabled)
    }

    fun setVadSensitivity(value: Int) {
        state.vadSensitivity = value
        store.setVadSensitivity(value)
        client.voiceSetVadSensitivity(value)
    }

    // Push-to-talk: hold to transmit, release to stop.
    fun setPttActive(active: Boolean) = client.voiceSetPttActive(active)

    fun setUserVolume(userId: Long, volume: Float) {
        // Kept in state so the UI can show the per-user volume next to the live setting.
        state.userVolumes[userId] = volume
        client.voiceSetUserVolume(userId, volume)
    }

    fun setUserMuted(userId: Long, muted: Boolean) {
        state.userMutes[userId] = muted
        client.voiceSetUserMuted(userId, muted)
    }

    /**
     * Unlike stopVoice, this always calls voiceLeave and stops the service, whatever the state
     * says.
     */
    fun leaveVoice() {
        client.voiceLeave()
        VoiceService.stop(this)
        state.voiceChannelId = null
        state.voiceParticipants = emptyList()
        state.speaking = emptySet()
    }

    fun toggleVoiceMute() {
        state.selfMuted = !state.selfMuted
        client.voiceSetMuted(state.selfMuted)
    }

    // Deafen implies muted: undeafening doesn't auto-unmute,
    // but enabling deafen always mutes.
    fun toggleVoiceDeafen() {
        // Deafening forces a mute but undeafening leaves the mute as it is, e.g. deafen then
        // undeafen leaves selfMuted true.
        state.selfDeafened = !state.selfDeafened
        if (state.selfDeafened && !state.selfMuted) {
            state.selfMuted = true
            client.voiceSetMuted(true)
        }
        client.voiceSetDeafened(state.selfDeafened)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The lateinit store must exist before preferences are read and before any event can reach
        // handleEvent.
        store = SessionStore(this)
        state.autoplayGifs = store.autoplayGifs
        state.pttEnabled = store.pttEnabled
        state.vadSensitivity = store.vadSensitivity

        // Dispatch core events off the engine thread into the main thread.
        Core.onEvent = { event -> mainHandler.post { handleEvent(event) } }

        // Auto quick-login to the last server.
        val lastSrv = store.lastServer
        if (lastSrv != null) {
            // Starts a quick login only when the last server still has a stored token.
            store.get(lastSrv)?.takeIf { it.token != null }?.let(::quickConnect)
        }

        setContent {
            MaterialTheme(colorScheme = gcDarkColorScheme) {
                AppContent(this).Content()
            }
        }
    }

    override fun onDestroy() {
        // Detaches the callback, so events arriving later are no longer posted to a destroyed
        // activity.
        if (Core.onEvent != null) Core.onEvent = null
        // A queued retry would hold this activity and reconnect a session nobody handles.
        mainHandler.removeCallbacks(reconnectRunnable)
        super.onDestroy()
    }
}
