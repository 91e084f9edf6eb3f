/*
 * Callback that forwards the push-to-talk pressed state to the activity.
 */
package app.galretro.android

class SetPttActive(private val activity: MainActivity) : (Boolean) -> Unit {
    override fun invoke(active: Boolean) {
        activity.setPttActive(active)
    }
}
