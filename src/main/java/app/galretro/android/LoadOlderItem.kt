/*
 * Draws a "Load earlier messages" button as one lazy list item; tapping it runs the supplied load
 * callback.
 */
package app.galretro.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

class LoadOlderItem(
    private val onLoadOlder: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The full-width modifier makes the whole row tappable, not just the centred text.
        TextButton(onClick = onLoadOlder, modifier = Modifier.fillMaxWidth()) {
            Text("Load earlier messages", textAlign = TextAlign.Center)
        }
    }
}
