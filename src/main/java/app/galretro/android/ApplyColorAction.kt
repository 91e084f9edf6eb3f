package app.galretro.android

/** Applies the hex color [hex]. */
class ApplyColorAction(
    private val onColor: (String) -> Unit,
    private val hex: String,
) : () -> Unit {
    override fun invoke() {
        // Every call passes the same hex fixed at construction, unchanged.
        onColor(hex)
    }
}
