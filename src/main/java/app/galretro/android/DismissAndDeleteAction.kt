/*
 * Calls the dismiss callback first, then the delete callback, as one function.
 */
package app.galretro.android

class DismissAndDeleteAction(private val onDismiss: () -> Unit, private val onDelete: () -> Unit) : () -> Unit {
    override fun invoke() {
        onDismiss()
        onDelete()
    }
}
