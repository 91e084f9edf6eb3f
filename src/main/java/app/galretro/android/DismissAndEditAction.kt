/*
 * Calls the dismiss callback first, then the edit callback, as one function.
 */
package app.galretro.android

class DismissAndEditAction(private val onDismiss: () -> Unit, private val onEdit: () -> Unit) : () -> Unit {
    override fun invoke() {
        onDismiss()
        onEdit()
    }
}
