package app.galretro.android

/** Dismisses the full-screen image overlay. */
class FullImageDismissAction(private val onDismiss: () -> Unit) : () -> Unit {
    override fun invoke() {
        // Only forwards the call and holds no state of its own.
        onDismiss()
    }
}
