/*
 * Draws the voice bar only from the values it is given and reports every action through a
 * callback; it keeps no state of its own. The header row has the channel name, a transmitting
 * label and buttons for mute, deafen and leave. Each participant gets a row with a speaking ring,
 * icons for p.isMuted and p.isDeafened and, for everyone except myUserId, a volume slider and a
 * mute toggle. When pushToTalk is true, a hold area at the bottom passes each press to pressToTalk
 * together with onPttPress.
 */
package app.galretro.android

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeOff
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.CallEnd
import androidx.compose.material.icons.rounded.Headset
import androidx.compose.material.icons.rounded.HeadsetOff
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MicOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

import app.galretro.core.VoiceParticipant

/** Sticky bar of the joined voice channel: participants, own mute/deafen/leave and hold-to-talk. */
@Composable
fun VoiceBar(
    channelName: String,
    participants: List<VoiceParticipant>,
    speaking: Set<Long>,
    myUserId: Long,
    selfMuted: Boolean,
    selfDeafened: Boolean,
    selfTransmitting: Boolean,
    pushToTalk: Boolean,
    userVolumes: Map<Long, Float>,
    userMutes: Map<Long, Boolean>,
    loader: ImageLoader,
    onToggleMute: () -> Unit,
    onToggleDeafen: () -> Unit,
    onLeave: () -> Unit,
    onPttPress: (Boolean) -> Unit,
    onSetUserVolume: (Long, Float) -> Unit,
    onSetUserMuted: (Long, Boolean) -> Unit,
) {
    Surface(color = GcColors.SurfaceHigh, modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the name take the free width, pushing the label and buttons to
                // the end of the row.
                Text("🔊 $channelName", modifier = Modifier.weight(1f))
                if (selfTransmitting) Text("transmitting", color = GcColors.Accent)
                // The icon shows the current state and the description names what a tap does, e.g.
                // MicOff with "Unmute" while muted.
                IconButton(onClick = onToggleMute) {
                    Icon(
                        if (selfMuted) Icons.Rounded.MicOff else Icons.Rounded.Mic,
                        contentDescription = if (selfMuted) "Unmute" else "Mute",
                    )
                }
                IconButton(onClick = onToggleDeafen) {
                    Icon(
                        if (selfDeafened) Icons.Rounded.HeadsetOff else Icons.Rounded.Headset,
                        contentDescription = if (selfDeafened) "Undeafen" else "Deafen",
                    )
                }
                IconButton(onClick = onLeave) {
                    Icon(Icons.Rounded.CallEnd, contentDescription = "Leave", tint = GcColors.Danger)
                }
            }
            participants.forEach { p ->
                val isSpeaking = p.userId in speaking
                // Speaking is looked up by userId in the speaking set, and it colours both the
                // avatar ring and the name.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The speaking highlight is a ring around the avatar.
                    Box(
                        Modifier.border(2.dp, if (isSpeaking) GcColors.Accent else Color.Transparent, CircleShape)
                            .padding(2.dp)
                    ) {
                        // Avatar gets neither url nor colour here, only the name, at 24dp.
                        Avatar(url = null, name = p.name, color = null, loader = loader, size = 24.dp)
                    }
                    Text(
                        p.name, modifier = Modifier.padding(horizontal = 6.dp).weight(1f),
                        color = if (isSpeaking) GcColors.Accent else GcColors.TextPrimary,
                    )
                    if (p.isMuted) Icon(Icons.Rounded.MicOff, "${p.name} muted", Modifier.size(16.dp))
                    if (p.isDeafened) Icon(Icons.Rounded.HeadsetOff, "${p.name} deafened", Modifier.size(16.dp))
                    // The row for myUserId has no slider and no mute toggle.
                    if (p.userId != myUserId) {
                        // An unset volume shows as 1f, the middle of the 0 to 2 range. The thumb
                        // is drawn from userVolumes, so it moves only when the caller stores what
                        // onSetUserVolume reports.
                        Slider(
                            value = userVolumes[p.userId] ?: 1f,
                            onValueChange = { onSetUserVolume(p.userId, it) },
                            valueRange = 0f..2f,
                            modifier = Modifier.width(96.dp),
                        )
                        // A missing entry counts as not muted; a tap sends the opposite of the
                        // current value.
                        val muted = userMutes[p.userId] == true
                        IconButton(onClick = { onSetUserMuted(p.userId, !muted) }) {
                            Icon(
                                if (muted) Icons.AutoMirrored.Rounded.VolumeOff else Icons.AutoMirrored.Rounded.VolumeUp,
                                contentDescription = if (muted) "Unmute ${p.name}" else "Mute ${p.name}",
                            )
                        }
                    }
                }
            }
            // The outer vertical padding lies outside the coloured, touchable area, while the
            // inner 10dp is inside it. The detector is keyed on onPttPress, so it restarts when
            // the callback changes.
            if (pushToTalk) {
                // Held for as long as the finger stays down; pressToTalk reports the release.
                Box(
                    Modifier.fillMaxWidth().padding(vertical = 4.dp)
                        .background(GcColors.Accent, RoundedCornerShape(8.dp))
                        .pointerInput(onPttPress) { detectTapGestures(onPress = { pressToTalk(onPttPress, it) }) }
                        .padding(10.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("Hold to talk", color = Color.White)
                }
            }
        }
    }
}
