/*
 * Callback that passes a URL to the activity's openUrl method.
 */
package app.galretro.android

class OpenUrl(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(url: String) {
        activity.openUrl(url)
    }
}
