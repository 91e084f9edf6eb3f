/*
 * Forwards a connect request to the activity's client after storing the server as lastServer and
 * showing a connecting status.
 */
package app.galretro.android

class ConnectServer(private val activity: MainActivity) : (String, String, String) -> Unit {
    override fun invoke(server: String, user: String, pass: String) {
        activity.lastServer = server
        activity.state.status = "connecting to " + server + "..."
        activity.client.connect(server, user, pass)
    }
}
