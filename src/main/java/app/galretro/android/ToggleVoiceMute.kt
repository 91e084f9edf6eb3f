/*
 * Callback that asks the activity to toggle the voice mute.
 */
package app.galretro.android

class ToggleVoiceMute(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.toggleVoiceMute()
    }
}
