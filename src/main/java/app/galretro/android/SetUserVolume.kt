/*
 * Callback that forwards a user ID and volume level to the activity.
 */
package app.galretro.android

class SetUserVolume(private val activity: MainActivity) : (Long, Float) -> Unit {
    override fun invoke(userId: Long, volume: Float) {
        activity.setUserVolume(userId, volume)
    }
}
