/*
 * Starts account creation on a server, recording it as lastServer and showing a status first.
 */
package app.galretro.android

class RegisterAccount(private val activity: MainActivity) : (String, String, String, String) -> Unit {
    override fun invoke(server: String, user: String, pass: String, displayName: String) {
        activity.lastServer = server
        activity.state.status = "creating account on " + server + "..."
        activity.client.register(
            server,
            user,
            pass,
            displayName.ifBlank { null },
        )
    }
}
