/*
 * Shows one conversation in a LazyColumn with reverseLayout, so the list is anchored at the
 * bottom. The load-older item, added after the messages, appears above them. Message rows are
 * keyed by id and built by MessageListItem from the visible list. DaySeparator and dayLabel draw
 * day headings.
 */
package app.galretro.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.galretro.core.ChatMessage
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** One conversation's messages, newest at the bottom; "Load earlier messages" on top while more exist. */
@Composable
fun MessagePane(
    state: AppState,
    target: ChatTarget,
    loader: ImageLoader,
    mentionNames: Set<String>,
    onLoadOlder: () -> Unit,
    onLongPress: (ChatMessage) -> Unit,
    onToggleReaction: (ChatMessage, String) -> Unit,
    onOpenImage: (String) -> Unit,
    onOpenUrl: (String) -> Unit,
    onProfileClick: (ChatMessage) -> Unit,
    autoplayGifs: Boolean,
    modifier: Modifier = Modifier,
) {
    val listState = rememberLazyListState()
    val visible = state.messagesFor(target)
    val messageItem = MessageListItem(
        visible, loader, onLongPress, onToggleReaction, onOpenImage, onOpenUrl,
        onProfileClick, mentionNames, autoplayGifs,
    )
    LazyColumn(modifier = modifier.fillMaxWidth(), state = listState, reverseLayout = true) {
        items(count = visible.size, key = MessageIdAt(visible)) { index -> messageItem(this, index) }
        // The load-older item appears only when hasMore for this target's key is exactly true; a
        // missing entry counts as nothing more to load.
        if (state.hasMore[target.key] == true) item { LoadOlderItem(onLoadOlder)(this) }
    }
    // Keyed on the id of the list's last message, so the scroll runs on first display and whenever
    // that id changes, not on every recomposition.
    LaunchedEffect(visible.lastOrNull()?.id) { scrollToNewest(listState) }
}

@Composable
fun DaySeparator(label: String) {
    Text(
        label,
        style = MaterialTheme.typography.labelMedium,
        color = GcColors.TextSecondary,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
    )
}

/** "Today", "Yesterday", else e.g. "Mar 4, 2025", in the device's time zone. */
fun dayLabel(ms: Long): String {
    // Compares calendar year and day of year in the device's default time zone. ref is then moved
    // back one day so the same check finds yesterday; add rolls the year as well, so on January 1
    // a December 31 timestamp still reads "Yesterday".
    val day = Calendar.getInstance().apply { timeInMillis = ms }
    val ref = Calendar.getInstance()
    fun sameDay() = day.get(Calendar.YEAR) == ref.get(Calendar.YEAR) &&
        day.get(Calendar.DAY_OF_YEAR) == ref.get(Calendar.DAY_OF_YEAR)
    if (sameDay()) return "Today"
    ref.add(Calendar.DAY_OF_YEAR, -1)
    if (sameDay()) return "Yesterday"
    // Future dates and anything older than yesterday land here, with English month names in every
    // device locale.
    return SimpleDateFormat("MMM d, yyyy", Locale.US).format(Date(ms))
}
