package app.galretro.android

/** Reacts with [emoji] and dismisses the message actions dialog. */
class ReactionAction(
    private val onReact: (String) -> Unit,
    private val emoji: String,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // React runs first; if onReact throws, onDismiss is never called.
        onReact(emoji)
        onDismiss()
    }
}
