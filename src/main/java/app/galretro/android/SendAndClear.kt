/*
 * Wraps a send callback so the input state empties after sending.
 */
package app.galretro.android

import androidx.compose.runtime.MutableState

fun MutableState<String>.sendAndClear(onSend: (String) -> Unit): (String) -> Unit =
    {
        onSend(it)
        value = ""
    }
