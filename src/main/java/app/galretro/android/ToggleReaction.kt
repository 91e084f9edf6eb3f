package app.galretro.android

import app.galretro.core.ChatMessage

class ToggleReaction(private val activity: MainActivity) : (ChatMessage, String) -> Unit {
    override fun invoke(message: ChatMessage, emoji: String) {
        // Passes the whole message plus the emoji; whether to add or remove is left to the activity.
        activity.toggleReaction(message, emoji)
    }
}
