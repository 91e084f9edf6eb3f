/*
 * Forwards a message deletion by ID to the activity's client.
 */
package app.galretro.android

class DeleteMessage(private val activity: MainActivity) : (Long) -> Unit {
    override fun invoke(id: Long) {
        activity.client.deleteMessage(id)
    }
}
