package app.galretro.android

/**
 * Default URL callback that drops the link without opening it.
 */
private object MessageContentUrlNoOp : (String) -> Unit {
    override fun invoke(it: String) {}
}
