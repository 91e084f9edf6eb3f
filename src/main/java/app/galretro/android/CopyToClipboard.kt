/*
 * Hands the given text to the activity's clipboard copy method.
 */
package app.galretro.android

class CopyToClipboard(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(text: String) {
        activity.copyToClipboard(text)
    }
}
