/*
 * Deletes the store entry whose key is the profile's server.
 */
package app.galretro.android

class RemoveServerProfile(private val activity: MainActivity) : (ServerProfile) -> Unit {
    override fun invoke(profile: ServerProfile) {
        activity.store.remove(profile.server)
    }
}
