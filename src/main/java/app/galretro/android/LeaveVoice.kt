/*
 * Callback that asks the activity to leave the current voice session.
 */
package app.galretro.android

class LeaveVoice(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.leaveVoice()
    }
}
