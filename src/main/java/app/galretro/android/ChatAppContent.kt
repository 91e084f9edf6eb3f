/*
 * Builds the main chat screen inside the padding a scaffold hands in. It stacks a reconnect
 * banner, a voice bar while in a voice call, and then either a placeholder or the message pane
 * followed by the typing line, reply bar, mention suggestions and input bar. Everything shown is
 * read from AppState and the constructor's values, and user actions go back out through the
 * callbacks. The four MutableState holders are passed in, so writes made by handlers here reach
 * whoever else reads those same holders.
 */
package app.galretro.android

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import app.galretro.core.ChatMessage
import app.galretro.core.UserInfo

/** The `{ padding -> ... }` body of the main Scaffold in ChatApp. */
class ChatAppContent(
    private val state: AppState,
    private val loader: ImageLoader,
    private val onToggleMute: () -> Unit,
    private val onToggleDeafen: () -> Unit,
    private val onLeaveVoice: () -> Unit,
    private val onPttPress: (Boolean) -> Unit,
    private val onSetUserVolume: (Long, Float) -> Unit,
    private val onSetUserMuted: (Long, Boolean) -> Unit,
    private val target: ChatTarget?,
    private val mentionNames: Set<String>,
    private val onLoadOlder: () -> Unit,
    private val onToggleReaction: (ChatMessage, String) -> Unit,
    private val onOpenUrl: (String) -> Unit,
    private val mentionCandidates: List<UserInfo>,
    private val onTyping: (Boolean) -> Unit,
    private val title: String,
    private val onAttach: () -> Unit,
    private val onSend: (String) -> Unit,
    private val actionsFor: MutableState<ChatMessage?>,
    private val viewingImage: MutableState<String?>,
    private val profileUser: MutableState<UserInfo?>,
    private val input: MutableState<String>,
) {
    /**
     * Called as content(padding), so an instance can serve directly as the scaffold's content
     * lambda.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
                // The scaffold padding goes on the outer Column, so every row below, the banner
                // included, sits inside it.
                Column(modifier = Modifier.fillMaxSize().padding(padding)) {
                    // Reconnection banner: shown while the connection
                    // is being re-established.
                    if (state.connState == ConnState.RECONNECTING) {
                        // Only the RECONNECTING state adds this row. Any other ConnState shows no
                        // banner and leaves the layout unchanged.
                        ConnectionBanner(text = "connection lost - reconnecting...")
                    }
                    // Sticky voice bar: visible whenever we're
                    // connected to a voice channel, independent
                    // of the channel currently being viewed.
                    // Hosts mute + leave controls so the user
                    // can manage voice without navigating away
                    // from a chat they're reading.
                    val voiceChannelId = state.voiceChannelId
                    // The local copy lets this null check smart-cast the id to non-null for the
                    // lookup and the bar below.
                    if (voiceChannelId != null) {
                        // Falls back to the text "voice" when state.channels has no entry whose id
                        // matches the voice channel.
                        val voiceChannelName =
                            state.channels
                                .firstOrNull { it.id == voiceChannelId }
                                ?.name ?: "voice"
                        // The mute, deafen, transmit and push-to-talk flags, plus the per-user
                        // volume and mute maps, come straight from state. The callbacks are handed
                        // through unchanged, so the bar only renders and reports actions.
                        VoiceBar(
                            channelName = voiceChannelName,
                            participants = state.voiceParticipants,
                            speaking = state.speaking,
                            myUserId = state.myUserId,
                            selfMuted = state.selfMuted,
                            selfDeafened = state.selfDeafened,
                            selfTransmitting = state.selfTransmitting,
                            pushToTalk = state.pttEnabled,
                            userVolumes = state.userVolumes,
                            userMutes = state.userMutes,
                            loader = loader,
                            onToggleMute = onToggleMute,
                            onToggleDeafen = onToggleDeafen,
                            onLeave = onLeaveVoice,
                            onPttPress = onPttPress,
                            onSetUserVolume = onSetUserVolume,
                            onSetUserMuted = onSetUserMuted,
                        )
                    }
                    // With no target, a centred hint fills the remaining height. It uses the same
                    // weight(1f) slot the message pane takes otherwise, so the bars above keep
                    // their place in both cases.
                    if (target == null) {
                        Box(
                            modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center
                        ) {
                            Text(
                                "Pick a channel from the menu"
                            )
                        }
                    } else {
                        // Remembered so they aren't re-allocated on
                        // every recomposition.
                        val onLongPressMsg = remember { { m: ChatMessage -> actionsFor.setActionsFor(m) } }
                        // Like the long-press handler, this is created once on first composition
                        // and keeps the viewingImage holder it captured then.
                        val onOpenImage = remember { { src: String -> viewingImage.setViewingImage(src) } }
                        // Not wrapped in remember, so a new lambda is built on every
                        // recomposition. It forwards the message and the profileUser holder to
                        // state.showProfile.
                        val onProfileClick = { m: ChatMessage -> state.showProfile(profileUser, m) }
                        // weight(1f) makes the pane take whatever height is left after the
                        // unweighted rows. This keeps the typing line, reply bar, suggestions and
                        // input bar pinned below it.
                        MessagePane(
                            state = state,
                            target = target,
                            loader = loader,
                            mentionNames = mentionNames,
                            onLoadOlder = onLoadOlder,
                            onLongPress = onLongPressMsg,
                            onToggleReaction = onToggleReaction,
                            onOpenImage = onOpenImage,
                            onOpenUrl = onOpenUrl,
                            onProfileClick = onProfileClick,
                            autoplayGifs = state.autoplayGifs,
                            modifier = Modifier.weight(1f),
                        )
                        // Sits between the pane and the reply bar and draws from state alone.
                        TypingLine(state)
                        // The reply bar appears only while state.replyTo is non-null. Cancelling
                        // calls state.clearReplyTo.
                        state.replyTo?.let { replyTo ->
                            ReplyBar(
                                replyTo = replyTo,
                                onCancel = state.clearReplyTo,
                            )
                        }
                        // @mention autocomplete.
                        if (mentionCandidates.isNotEmpty()) {
                            // Remembered without keys, so the handler stays bound to the
                            // input state seen on first composition.
                            MentionSuggestions(
                                candidates = mentionCandidates,
                                onPick = remember { InsertMention(input) }
                            )
                        }
                        // Reading input.value here makes this composable recompose on
                        // every text change.
                        ChatInputBar(
                            input = input.value,
                            onInputChange = remember(onTyping) { input.onInputChange(onTyping) },
                            placeholder = "Message $title",
                            uploading = state.uploading,
                            onAttach = onAttach,
                            onSend = remember(onSend) { input.sendAndClear(onSend) },
                        )
                    }
                }
    }
}
