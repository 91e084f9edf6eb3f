package app.galretro.android

/**
 * Default text callback that ignores the string it receives.
 */
private object MessageItemTextNoOp : (String) -> Unit {
    override fun invoke(it: String) {}
}
