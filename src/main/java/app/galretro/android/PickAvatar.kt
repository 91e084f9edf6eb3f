/*
 * Callback that asks the activity to start its avatar picker.
 */
package app.galretro.android

class PickAvatar(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.pickAvatar()
    }
}
