/*
 * Converts ChatMessage lists to and from a buffer: a four-byte Int length, then every message in
 * list order through FfiConverterTypeChatMessage.
 */
package app.galretro.core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeChatMessage: FfiConverterRustBuffer<List<ChatMessage>> {
    override fun read(buf: ByteBuffer): List<ChatMessage> {
        val len = buf.getInt()
        return List<ChatMessage>(len) {
            FfiConverterTypeChatMessage.read(buf)
        }
    }

    override fun allocationSize(value: List<ChatMessage>): ULong {
        val sizeForLength = 4UL
        // For example, two messages sized a and b need 4 + a + b bytes in total.
        val sizeForItems = value.map { FfiConverterTypeChatMessage.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<ChatMessage>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeChatMessage.write(it, buf)
        }
    }
}
