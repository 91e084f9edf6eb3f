/*
 * Resolves a message's user through AppState.userFor and stores it in the receiver state.
 */
package app.galretro.android

import androidx.compose.runtime.MutableState
import app.galretro.core.ChatMessage
import app.galretro.core.UserInfo

val AppState.showProfile: MutableState<UserInfo?>.(ChatMessage) -> Unit
    get() = {
        value = userFor(it)
    }
