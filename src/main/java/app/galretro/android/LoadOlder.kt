/*
 * Callback that asks the activity to load older messages.
 */
package app.galretro.android

class LoadOlder(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.loadOlder()
    }
}
