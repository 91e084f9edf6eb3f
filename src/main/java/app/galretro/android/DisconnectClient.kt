/*
 * Ends a session the user chose to close: sets userDisconnect, disconnects the client, clears
 * images and resets state.
 */
package app.galretro.android

class DisconnectClient(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.userDisconnect = true
        activity.client.disconnect()
        activity.imageLoader.clear()
        activity.state.reset("disconnected by user")
    }
}
