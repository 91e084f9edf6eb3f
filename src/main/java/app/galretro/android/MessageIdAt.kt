/*
 * Keys message rows by id; index 0 maps to the last visible message.
 */
package app.galretro.android

import app.galretro.core.ChatMessage

class MessageIdAt(
    private val visible: List<ChatMessage>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = visible[visible.lastIndex - index].id
}
