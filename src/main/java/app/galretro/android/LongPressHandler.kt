/*
 * Ignores the press position and just calls the long-press callback.
 */
package app.galretro.android

import androidx.compose.ui.geometry.Offset

class LongPressHandler(private val onLongPress: () -> Unit) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        onLongPress()
    }
}
