package app.galretro.android

class RemoveServerProfile(private val activity: MainActivity) : (app.galretro.android.ServerProfile) -> Unit {
    override fun invoke(profile: app.galretro.android.ServerProfile) {
        // Removes only the stored profile keyed by server; nothing disconnects here.
        activity.store.remove(profile.server)
    }
}
