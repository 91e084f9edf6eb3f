/*
 * Callback that forwards an identity color string to the activity.
 */
package app.galretro.android

class SetIdentityColor(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(color: String) {
        activity.setIdentityColor(color)
    }
}
