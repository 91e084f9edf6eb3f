/*
 * Callback that turns push-to-talk mode on or off through the activity.
 */
package app.galretro.android

class SetPttEnabled(private val activity: MainActivity) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        activity.setPttEnabled(enabled)
    }
}
