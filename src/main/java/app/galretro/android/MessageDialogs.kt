/*
 * Three dialogs shown over the chat: an actions menu for one message, an edit dialog and a
 * full-screen image viewer. They report outcomes only through callbacks. Most action handlers in
 * the menu are built from onDismiss together with the action's own callback, so choosing an action
 * and closing the menu are wired in the same place. The only state is remembered locally: whether
 * the full emoji grid is open, keyed to the message id, and the text being edited, seeded from the
 * initial string. The image viewer shares one remembered dismiss action between the back press, a
 * tap on the background and the close button.
 */
package app.galretro.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.galretro.core.ChatMessage

/** Common emoji offered by "More…" in the message actions dialog. */
val EMOJI_GRID: List<String> = listOf(
    "👍", "👎", "❤️", "😂", "😮", "😢", "🎉", "🔥", "😀", "😃", "😄", "😁", "😅", "🤣", "😊", "😇",
    "🙂", "😉", "😍", "😘", "😎", "🤔", "😐", "🙄", "😴", "😡", "😭", "😱", "🤯", "🥳", "👏", "🙏",
    "💪", "👀", "✅", "❌", "💯", "⭐", "🚀", "🍕",
)

/**
 * Offered as one-tap reactions in the menu's first row; all six are also in EMOJI_GRID, so opening
 * "More…" shows them again among the rest.
 */
private val QUICK_REACTIONS = listOf("👍", "❤️", "😂", "😮", "😢", "🎉")

/**
 * Reply and Copy are offered for every message, Edit and Delete only when isOwn is true.
 * confirmButton is empty, so the dialog closes only through onDismissRequest or a handler that is
 * given onDismiss. Of the message itself, only its id is read.
 */
@Composable
fun MessageActionsDialog(
    message: ChatMessage,
    isOwn: Boolean,
    onDismiss: () -> Unit,
    onReact: (String) -> Unit,
    onReply: () -> Unit,
    onCopy: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    // Keyed on message.id, so the dialog reopened for another message starts with the grid
    // collapsed, while recomposition for the same message keeps it open.
    val showAll = remember(message.id) { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        text = {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    for (emoji in QUICK_REACTIONS) {
                        // clip comes before clickable so the press ripple is cut to a circle, and
                        // padding comes after so the 6dp margin is part of the tap area.
                        Text(
                            emoji,
                            style = MaterialTheme.typography.titleLarge,
                            modifier = Modifier
                                .clip(CircleShape)
                                .clickable(onClick = ReactionAction(onReact, emoji, onDismiss))
                                .padding(6.dp),
                        )
                    }
                    // Its handler is built from showAll alone, with no onDismiss, so this button
                    // is the one action that leaves the dialog open.
                    TextButton(onClick = ShowAllEmojiAction(showAll)) { Text("More…") }
                }
                if (showAll.value) {
                    // As many 40dp columns as the width allows, capped at 240dp tall, so the grid
                    // scrolls inside the dialog instead of pushing the buttons below it off
                    // screen.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(40.dp),
                        modifier = Modifier.heightIn(max = 240.dp),
                        content = EmojiGridContent(onReact, onDismiss),
                    )
                }
                TextButton(onClick = DismissAndReplyAction(onDismiss, onReply)) { Text("Reply") }
                TextButton(onClick = DismissAndCopyAction(onDismiss, onCopy)) { Text("Copy") }
                if (isOwn) {
                    TextButton(onClick = DismissAndEditAction(onDismiss, onEdit)) { Text("Edit") }
                    TextButton(onClick = DismissAndDeleteAction(onDismiss, onDelete)) {
                        Text("Delete", color = GcColors.Danger)
                    }
                }
            }
        },
    )
}

/**
 * Save runs the lambda handed to EditMessageConfirm, which calls onConfirm before onDismiss.
 * Cancel and a tap outside only dismiss, so the edited text is dropped.
 */
@Composable
fun EditMessageDialog(initial: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // remember has no key, so a new initial value arriving while the dialog stays composed does
    // not reset the field; the dialog has to leave composition to start again from initial.
    val text = remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Edit message") },
        text = { OutlinedTextField(value = text.value, onValueChange = EditMessageTextUpdater(text)) },
        confirmButton = {
            TextButton(onClick = EditMessageConfirm({ onConfirm(it); onDismiss() }, text)) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        // Sized from the screen, not the platform's preferred dialog width (320dp): the text field's 280dp minimum plus
        // the dialog's padding is wider than that, so the window would be measured at two widths and never settle.
        properties = DialogProperties(usePlatformDefaultWidth = false),
    )
}

@Composable
fun FullImageViewer(url: String, loader: ImageLoader, onDismiss: () -> Unit) {
    // Keyed on onDismiss, so the same action object serves all three dismiss paths and is rebuilt
    // only when the caller passes a different callback.
    val dismiss = remember(onDismiss) { FullImageDismissAction(onDismiss) }
    // Without the platform width the dialog window can grow to the screen, so the black Box below
    // really fills it.
    Dialog(onDismissRequest = dismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(
            modifier = Modifier.fillMaxSize().background(Color.Black).clickable(onClick = dismiss),
            contentAlignment = Alignment.Center,
        ) {
            UrlImage(url, loader, modifier = Modifier.fillMaxSize(), contentDescription = "Full image")
            // The button is the last child of the Box, so it is drawn over the image in the
            // top-end corner and receives taps there before the background's clickable.
            IconButton(onClick = dismiss, modifier = Modifier.align(Alignment.TopEnd)) {
                Icon(Icons.Filled.Close, contentDescription = "Close", tint = Color.White)
            }
        }
    }
}
