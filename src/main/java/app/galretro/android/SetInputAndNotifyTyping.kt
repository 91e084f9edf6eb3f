/*
 * Updates input text, reporting typing as true only for non-blank text.
 */
package app.galretro.android

import androidx.compose.runtime.MutableState

fun MutableState<String>.onInputChange(onTyping: (Boolean) -> Unit): (String) -> Unit =
    { text ->
        value = text
        onTyping(text.isNotBlank())
    }
