/*
 * Callback that reports typing start or stop to the activity.
 */
package app.galretro.android

class TypingChanged(private val activity: MainActivity) : (Boolean) -> Unit {
    override fun invoke(typing: Boolean) {
        activity.typingChanged(typing)
    }
}
