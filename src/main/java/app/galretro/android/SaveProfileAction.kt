package app.galretro.android

import androidx.compose.runtime.MutableState

/** Trims the edited name, saves it, and dismisses the sheet. */
class SaveProfileAction(
    private val onSaveName: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val name: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Save runs first; if onSaveName throws, onDismiss is skipped. Blank saves as empty.
        onSaveName(name.value.trim())
        onDismiss()
    }
}
