package app.galretro.android

/**
 * Default long-press callback that does nothing.
 */
private object MessageContentLongPressNoOp : () -> Unit {
    override fun invoke() {}
}
