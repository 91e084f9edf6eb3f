/*
 * Forwards a message ID and new text to the client's edit call.
 */
package app.galretro.android

class EditMessage(private val activity: MainActivity) : (Long, String) -> Unit {
    override fun invoke(id: Long, text: String) {
        activity.client.editMessage(id, text)
    }
}
