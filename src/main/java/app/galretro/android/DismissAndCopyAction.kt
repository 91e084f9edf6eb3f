/*
 * Calls the dismiss callback first, then the copy callback, as one function.
 */
package app.galretro.android

class DismissAndCopyAction(private val onDismiss: () -> Unit, private val onCopy: () -> Unit) : () -> Unit {
    override fun invoke() {
        onDismiss()
        onCopy()
    }
}
