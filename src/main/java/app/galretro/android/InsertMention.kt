package app.galretro.android

import androidx.compose.runtime.MutableState
import app.galretro.core.UserInfo

// Replaces the text after the last '@' with the chosen user's name.
val InsertMention = { input: MutableState<String> ->
    { user: UserInfo ->
        input.value = input.value.substringBeforeLast('@') + "@${user.name} "
    }
}
