/*
 * Logs the user out, stops voice, and drops the saved token and last server from the store.
 */
package app.galretro.android

class LogoutClient(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.userDisconnect = true
        activity.stopVoice()
        activity.client.logout()
        activity.store.clearToken(activity.lastServer)
        activity.store.lastServer = null
        activity.imageLoader.clear()
        // activity.lastServer is left unchanged above, so the status names the server just logged
        // out of.
        activity.state.reset("logged out of " + activity.lastServer)
    }
}
