/*
 * Writes each edited value of the profile name field straight into the shared name state.
 */
package app.galretro.android

import androidx.compose.runtime.MutableState

/** Updates the profile name field. */
class EditProfileNameUpdater(private val name: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        name.value = value
    }
}
