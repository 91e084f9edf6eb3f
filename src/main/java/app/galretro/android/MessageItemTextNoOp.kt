/*
 * Shared callback taking a String; the argument is ignored, nothing happens.
 */
package app.galretro.android

object MessageItemTextNoOp : (String) -> Unit {
    override fun invoke(it: String) {}
}
