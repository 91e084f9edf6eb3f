/*
 * Draws the contents of one drawer channel row inside a RowScope supplied by the caller. The "#
 * name" text switches to bold, primary-coloured styling when the row is unread, and the badge is
 * added then too.
 */
package app.galretro.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

import app.galretro.core.ChannelInfo

/**
 * Channel label row content:
 * - "# name" with weight-1 so the unread pill aligns to the trailing edge
 * - UnreadBadge pill on the far right when the channel is unread
 */
class DrawerChannelLabel(
    private val channel: ChannelInfo,
    private val unread: Boolean,
) {
    /**
     * RowScope is passed in explicitly because weight is a RowScope extension. with(scope) below
     * brings it into reach.
     */
    @Composable
    operator fun invoke(scope: RowScope) {
                Text(
                    text = "# ${channel.name}",
                    color = if (unread) {
                        GcColors.TextPrimary
                    } else {
                        // Read channels use the secondary colour and normal weight.
                        GcColors.TextSecondary
                    },
                    fontWeight = if (unread) {
                        FontWeight.Bold
                    } else {
                        FontWeight.Normal
                    },
                    style = MaterialTheme.typography.bodyMedium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    modifier = with(scope) { Modifier.weight(1f) },
                )
                // Whether the badge shows depends on the unread flag alone, not on unreadCount.
                // The count is only converted to Long for the badge's parameter.
                if (unread) {
                    UnreadBadge(count = channel.unreadCount.toLong())
                }
    }
}
