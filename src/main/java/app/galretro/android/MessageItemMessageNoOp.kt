/*
 * Shared callback taking a ChatMessage; the message is ignored, nothing happens.
 */
package app.galretro.android

import app.galretro.core.ChatMessage

object MessageItemMessageNoOp : (ChatMessage) -> Unit {
    override fun invoke(it: ChatMessage) {}
}
