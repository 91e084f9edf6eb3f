/*
 * Fills a lazy grid with one tappable text cell for each entry of EMOJI_GRID, drawn in the large
 * title style and clipped to a circle.
 */
package app.galretro.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

class EmojiGridContent(private val onReact: (String) -> Unit, private val onDismiss: () -> Unit) : (LazyGridScope) -> Unit {
    override fun invoke(scope: LazyGridScope) {
        // A tap passes the emoji to onReact and only then calls onDismiss; because padding comes
        // after clip and clickable, the circle and the touch area both include the padding.
        scope.items(EMOJI_GRID) { emoji ->
            Text(
                emoji,
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier
                    .clip(CircleShape)
                    .clickable { onReact(emoji); onDismiss() }
                    .padding(6.dp),
            )
        }
    }
}
