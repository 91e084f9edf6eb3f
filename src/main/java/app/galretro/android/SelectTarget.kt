/*
 * Callback that forwards the chosen chat target to the activity.
 */
package app.galretro.android

class SelectTarget(private val activity: MainActivity) : (ChatTarget) -> Unit {
    override fun invoke(target: ChatTarget) {
        activity.selectTarget(target)
    }
}
