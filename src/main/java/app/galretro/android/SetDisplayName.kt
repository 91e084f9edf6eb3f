/*
 * Callback that forwards a new display name to the activity.
 */
package app.galretro.android

class SetDisplayName(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(name: String) {
        activity.setDisplayName(name)
    }
}
