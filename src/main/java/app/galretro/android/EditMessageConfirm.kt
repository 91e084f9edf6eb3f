package app.galretro.android

import androidx.compose.runtime.MutableState

/** Confirms the Edit Message dialog with the trimmed text. */
class EditMessageConfirm(
    private val onConfirm: (String) -> Unit,
    private val text: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Outer whitespace is dropped, so an all-blank edit confirms an empty string.
        onConfirm(text.value.trim())
    }
}
