package app.galretro.android

import app.galretro.core.ChatMessage

class ToggleReaction(private val activity: MainActivity) : (ChatMessage, String) -> Unit {
    override fun invoke(m: ChatMessage, e: String) {
        // Passes the whole message plus e; whether to add or remove is left to the activity.
        activity.toggleReaction(m, e)
    }
}
