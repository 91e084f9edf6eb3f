/*
 * Records a message in the receiver state as the selected one.
 */
package app.galretro.android

import androidx.compose.runtime.MutableState
import app.galretro.core.ChatMessage

val setActionsFor: MutableState<ChatMessage?>.(ChatMessage) -> Unit =
    { message -> value = message }
