/*
 * Callback that forwards a voice activity sensitivity value to the activity.
 */
package app.galretro.android

class SetVadSensitivity(private val activity: MainActivity) : (Int) -> Unit {
    override fun invoke(sensitivity: Int) {
        activity.setVadSensitivity(sensitivity)
    }
}
