/*
 * Sets the shared showAllEmoji state to true; repeated calls change nothing further.
 */
package app.galretro.android

import androidx.compose.runtime.MutableState

class ShowAllEmojiAction(private val showAllEmoji: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showAllEmoji.value = true
    }
}
