/*
 * Shared no-argument callback whose invocation does nothing at all.
 */
package app.galretro.android

object MessageItemClickNoOp : () -> Unit {
    override fun invoke() {}
}
