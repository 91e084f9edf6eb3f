/*
 * Callback that forwards a user ID and mute flag to the activity.
 */
package app.galretro.android

class SetUserMuted(private val activity: MainActivity) : (Long, Boolean) -> Unit {
    override fun invoke(userId: Long, muted: Boolean) {
        activity.setUserMuted(userId, muted)
    }
}
