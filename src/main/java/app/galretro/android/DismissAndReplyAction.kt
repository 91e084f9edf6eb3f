/*
 * Calls the dismiss callback first, then the reply callback, as one function.
 */
package app.galretro.android

class DismissAndReplyAction(private val onDismiss: () -> Unit, private val onReply: () -> Unit) : () -> Unit {
    override fun invoke() {
        onDismiss()
        onReply()
    }
}
