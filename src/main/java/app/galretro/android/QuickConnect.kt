package app.galretro.android

/**
 * Adapts a profile callback onto the activity's quickConnect, holding the activity reference.
 */
class QuickConnect(private val activity: MainActivity) : (app.galretro.android.ServerProfile) -> Unit {
    override fun invoke(profile: app.galretro.android.ServerProfile) {
        activity.quickConnect(profile)
    }
}
