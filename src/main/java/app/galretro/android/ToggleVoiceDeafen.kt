/*
 * Callback that asks the activity to toggle voice deafen.
 */
package app.galretro.android

class ToggleVoiceDeafen(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.toggleVoiceDeafen()
    }
}
