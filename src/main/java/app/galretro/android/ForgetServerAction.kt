/*
 * Forgets a saved server: it calls the forget callback first, then removes the first equal profile
 * from the observable list.
 */
package app.galretro.android

import androidx.compose.runtime.snapshots.SnapshotStateList

class ForgetServerAction(
    private val onForget: (ServerProfile) -> Unit,
    private val profile: ServerProfile,
    private val serverList: SnapshotStateList<ServerProfile>,
) : () -> Unit {
    override fun invoke() {
        onForget(profile)
        serverList.remove(profile)
    }
}
