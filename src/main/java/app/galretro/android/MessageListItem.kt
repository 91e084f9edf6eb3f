/*
 * Renders one chat message row in a list indexed newest first, using the next older message to
 * decide on a day separator and on grouping with the previous sender.
 */
package app.galretro.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import app.galretro.core.ChatMessage

// Item index i counts back from the end of the list, so it maps to visible[lastIndex - i].
class MessageListItem(
    private val visible: List<ChatMessage>,
    private val loader: ImageLoader,
    private val onLongPress: (ChatMessage) -> Unit,
    private val onToggleReaction: (ChatMessage, String) -> Unit,
    private val onTapImage: (String) -> Unit,
    private val onOpenUrl: (String) -> Unit,
    private val onAvatarClick: (ChatMessage) -> Unit,
    private val mentionNames: Set<String>,
    private val autoplayGifs: Boolean,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val m = visible[visible.lastIndex - index]
        // The oldest message has no older neighbour, so sameDay is false and a day separator is
        // drawn above it.
        val older = visible.getOrNull(visible.lastIndex - index - 1)
        val sameDay = older != null && dayLabel(older.createdAtMs) == dayLabel(m.createdAtMs)
        // Grouping needs the same day and sender, no parent id, and a gap under 7 * 60 * 1000 =
        // 420000 ms, so a 6-minute gap groups and exactly 7 minutes does not.
        val groupWithPrev = sameDay && older != null && older.userId == m.userId &&
            m.parentId == null && (m.createdAtMs - older.createdAtMs) < 7 * 60 * 1000L
        Column {
            if (!sameDay) DaySeparator(dayLabel(m.createdAtMs))
            MessageItem(
                m, groupWithPrev, loader, onLongPress, onToggleReaction, onTapImage,
                onOpenUrl, onAvatarClick, mentionNames, autoplayGifs,
            )
        }
    }
}
