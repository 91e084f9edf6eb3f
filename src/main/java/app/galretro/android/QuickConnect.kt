/*
 * Callback that forwards a saved server profile to the activity's quick connect.
 */
package app.galretro.android

class QuickConnect(private val activity: MainActivity) : (ServerProfile) -> Unit {
    override fun invoke(profile: ServerProfile) {
        activity.quickConnect(profile)
    }
}
