package app.galretro.android

/**
 * Default click callback that does nothing.
 */
private object MessageItemClickNoOp : () -> Unit {
    override fun invoke() {}
}
