/*
 * Draws one channel drawer row at a list position, marking it when the app state's voice channel
 * id equals that channel's id.
 */
package app.galretro.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.galretro.core.ChannelInfo

class DrawerItemContent(
    private val items: List<ChannelInfo>,
    private val state: AppState,
    private val onJoinVoice: (Long) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the list's item count must match items.
        val ch = items[index]
        val inThisVoice = state.voiceChannelId == ch.id
        DrawerRow(
            inThisVoice = inThisVoice,
            onJoinClick = DrawerChannelJoin(onJoinVoice, ch),
            content = { DrawerRowContent(ch, inThisVoice) },
        )
    }
}
