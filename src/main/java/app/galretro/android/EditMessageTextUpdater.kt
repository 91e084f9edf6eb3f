package app.galretro.android

import androidx.compose.runtime.MutableState

/** Updates the Edit Message dialog text. */
class EditMessageTextUpdater(private val text: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        // Stored untrimmed while typing; EditMessageConfirm trims only when confirming.
        text.value = value
    }
}
