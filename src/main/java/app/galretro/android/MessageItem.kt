/*
 * Draws one chat message as a row: an avatar column, then a column with header, reply quote, text,
 * edit marker, attachments, rich items and reaction chips. Text goes through MessageContent, which
 * turns parseMarkdown's segments into tappable prose and monospace code blocks, and RichItemView
 * picks a view for each rich item. A long press on the row and a long press on a text segment are
 * both wired to onLongPress for the message. Every other tap (avatar, image, link, reaction) is
 * reported through a callback. The only state kept is remembered text layouts and a decoded GIF
 * drawable.
 */
package app.galretro.android

import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.galretro.core.ChatMessage
import app.galretro.core.RichItem
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** One message: header (unless grouped with the previous one), reply quote, content, attachments, rich items, reactions. */
@Composable
fun MessageItem(
    m: ChatMessage,
    groupWithPrev: Boolean,
    loader: ImageLoader,
    onLongPress: (ChatMessage) -> Unit = MessageItemMessageNoOp,
    onToggleReaction: (ChatMessage, String) -> Unit,
    onTapImage: (String) -> Unit = MessageItemTextNoOp,
    onOpenUrl: (String) -> Unit = MessageItemTextNoOp,
    onAvatarClick: (ChatMessage) -> Unit = MessageItemMessageNoOp,
    mentionNames: Set<String> = emptySet(),
    autoplayGifs: Boolean = false,
) {
    // The long-press detector is keyed on the message id and the callback, so it restarts for a
    // new message or a new handler. It sits before padding, so the padded margin also responds.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .pointerInput(m.id, onLongPress) { detectTapGestures(onLongPress = LongPressHandler { onLongPress(m) }) }
            .padding(horizontal = 12.dp, vertical = if (groupWithPrev) 1.dp else 6.dp),
    ) {
        // A grouped message keeps a 36dp spacer in the avatar's place and leaves out avatar and
        // header, so only the first message of a group shows who wrote it.
        if (groupWithPrev) Spacer(Modifier.width(36.dp)) else {
            // clip before clickable limits the avatar's tap ripple to the circle.
            Box(Modifier.clip(CircleShape).clickable { onAvatarClick(m) }) {
                Avatar(m.avatarUrl, m.author, m.avatarColor, loader)
            }
        }
        Spacer(Modifier.width(8.dp))
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            if (!groupWithPrev) Row(verticalAlignment = Alignment.CenterVertically) {
                // accentColor is parsed as hex; when parseHexColor returns null, the name uses the
                // primary text colour.
                Text(
                    m.author, fontWeight = FontWeight.Bold,
                    color = parseHexColor(m.accentColor) ?: GcColors.TextPrimary,
                )
                Spacer(Modifier.width(8.dp))
                // A 24-hour time such as 14:05 in the device's default time zone; the formatter is
                // created anew on every composition.
                Text(
                    SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(m.createdAtMs)),
                    style = MaterialTheme.typography.labelSmall, color = GcColors.TextSecondary,
                )
            }
            // Shown only when parentId is set, as a single ellipsized line; a missing parent
            // author or content prints as empty, so with both null the line reads "↪ : ".
            if (m.parentId != null) {
                Text(
                    "↪ ${m.parentAuthor ?: ""}: ${m.parentContent ?: ""}",
                    style = MaterialTheme.typography.labelMedium, color = GcColors.TextSecondary,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            // Empty or whitespace-only content is skipped, so a message with only attachments has
            // no blank text line. The lambda gives long presses on the text the same action as the
            // row.
            if (m.content.isNotBlank()) MessageContent(m.content, mentionNames, onOpenUrl) { onLongPress(m) }
            if (m.isEdited) {
                Text("(edited)", style = MaterialTheme.typography.labelSmall, color = GcColors.TextSecondary)
            }
            for (a in m.attachments) {
                // Only MIME types starting with "image/" are drawn inline and open the viewer on
                // tap. Any other file is listed as name and size, e.g. 2048 bytes as "notes.txt (2
                // KB)".
                if (a.fileType.startsWith("image/")) {
                    UrlImage(
                        a.url, loader, contentDescription = a.filename,
                        modifier = Modifier.heightIn(max = 240.dp).clickable { onTapImage(a.url) },
                    )
                } else {
                    Text("${a.filename} (${sizeLabel(a.size.toLong())})", color = GcColors.AccentSoft)
                }
            }
            // autoplayGifs is used only here, passed on to RichItemView.
            for (item in m.rich) RichItemView(item, loader, onTapImage, onOpenUrl, autoplayGifs)
            // Each chip shows emoji and count and gets the accent tint when r.reacted is true; a
            // tap hands the message and that emoji to onToggleReaction, leaving the add or remove
            // decision to the caller.
            if (m.reactions.isNotEmpty()) Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                for (r in m.reactions) {
                    Text(
                        "${r.emoji} ${r.count}",
                        modifier = Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .background(if (r.reacted) GcColors.Accent.copy(alpha = 0.35f) else GcColors.SurfaceHigh)
                            .clickable { onToggleReaction(m, r.emoji) }
                            .padding(horizontal = 8.dp, vertical = 2.dp),
                    )
                }
            }
        }
    }
}

/** Message text through parseMarkdown: prose with tappable links, code blocks in monospace. */
@Composable
fun MessageContent(
    content: String,
    mentionNames: Set<String>,
    onOpenUrl: (String) -> Unit = MessageContentUrlNoOp,
    onLongPress: () -> Unit = MessageContentLongPressNoOp,
) {
    // Parsing is remembered per content and mention set, so it reruns only when either changes,
    // not on every recomposition.
    val segments = remember(content, mentionNames) { parseMarkdown(content, GcColors.CodeBg, mentionNames) }
    for (seg in segments) {
        when (seg) {
            is MdSegment.Text -> {
                // Filled by onTextLayout after each layout and read by the tap handler built from
                // it, seg and onOpenUrl; it is null until the first layout and is re-created when
                // seg changes.
                val layout = remember(seg) { mutableStateOf<TextLayoutResult?>(null) }
                Text(
                    seg.text,
                    onTextLayout = { layout.value = it },
                    modifier = Modifier.pointerInput(seg, onOpenUrl, onLongPress) {
                        // The detector is keyed on the segment and both callbacks, so it restarts
                        // instead of calling stale ones when any of them changes.
                        detectTapGestures(
                            onTap = LinkClickHandler(layout, seg, onOpenUrl),
                            onLongPress = LongPressHandler(onLongPress),
                        )
                    },
                )
            }
            is MdSegment.CodeBlock -> Box(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp)).background(GcColors.CodeBg).padding(8.dp)
            ) {
                Text(seg.code, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Images open the viewer on tap; videos and link previews send their url to onOpenUrl; mentions
 * draw nothing. GIFs are animated only when autoplay is on and the device allows it.
 */
@Composable
private fun RichItemView(
    item: RichItem,
    loader: ImageLoader,
    onTapImage: (String) -> Unit,
    onOpenUrl: (String) -> Unit,
    autoplayGifs: Boolean,
) {
    when (item) {
        is RichItem.Image -> UrlImage(
            item.url, loader, modifier = Modifier.heightIn(max = 240.dp).clickable { onTapImage(item.url) },
        )
        // Animated decoding (ImageDecoder) needs API 28; older devices show the still image.
        is RichItem.Gif -> if (autoplayGifs && Build.VERSION.SDK_INT >= 28) {
            // produceState starts at null and restarts when item.url changes. A failed fetch (null
            // bytes) and a decoding error both leave the value null.
            val drawable by produceState<Drawable?>(null, item.url) {
                value = loader.bytes(item.url)?.let { bytes ->
                    runCatching { ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(bytes))) }.getOrNull()
                }
            }
            // update runs on each recomposition, including when drawable changes from null to the
            // decoded value. start() is called only when the decoded drawable is animated; a still
            // result is simply shown.
            AndroidView(
                factory = AnimatedImageViewFactory,
                modifier = Modifier.heightIn(max = 240.dp),
                update = { view ->
                    view.setImageDrawable(drawable)
                    (drawable as? AnimatedImageDrawable)?.start()
                },
            )
        } else {
            // The preview image is used when there is one, otherwise the GIF's own url.
            UrlImage(item.previewUrl ?: item.url, loader, modifier = Modifier.heightIn(max = 240.dp))
        }
        is RichItem.Video -> Text(
            "▶ ${item.title ?: item.url}",
            color = GcColors.AccentSoft,
            modifier = Modifier.clickable { onOpenUrl(item.url) }.padding(vertical = 2.dp),
        )
        is RichItem.LinkPreview -> Column(
            Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(GcColors.SurfaceHigh)
                .clickable { onOpenUrl(item.url) }
                .padding(8.dp),
        ) {
            // siteName and title appear only when present; the url is always shown, cut to one
            // line.
            item.siteName?.let { Text(it, style = MaterialTheme.typography.labelSmall, color = GcColors.TextSecondary) }
            item.title?.let { Text(it, fontWeight = FontWeight.Bold, color = GcColors.AccentSoft) }
            Text(item.url, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The mentioned name is already highlighted in the text.
        is RichItem.Mention -> {}
    }
}

/**
 * Binary units. Below 1024 the exact byte count is shown. Below 1,048,576 whole kilobytes are
 * shown, rounded down (1536 gives "1 KB"). Larger sizes get one decimal in megabytes (3,145,728
 * gives "3.0 MB"), with a dot in every device locale because of Locale.US.
 */
private fun sizeLabel(bytes: Long): String = when {
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> "${bytes / 1024} KB"
    else -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))
}
