/*
 * Callback that passes message text to the activity's sendMessage method.
 */
package app.galretro.android

class SendMessage(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(text: String) {
        activity.sendMessage(text)
    }
}
