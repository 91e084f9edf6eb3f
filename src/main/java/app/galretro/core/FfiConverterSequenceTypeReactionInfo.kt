/*
 * Reads and writes ReactionInfo lists as an Int element count followed by each item via
 * FfiConverterTypeReactionInfo, mirroring the other sequence converters.
 */
package app.galretro.core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeReactionInfo: FfiConverterRustBuffer<List<ReactionInfo>> {
    override fun read(buf: ByteBuffer): List<ReactionInfo> {
        val len = buf.getInt()
        return List<ReactionInfo>(len) {
            FfiConverterTypeReactionInfo.read(buf)
        }
    }

    override fun allocationSize(value: List<ReactionInfo>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeReactionInfo.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<ReactionInfo>, buf: ByteBuffer) {
        // The count goes first because read needs it to size the list before decoding any item.
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeReactionInfo.write(it, buf)
        }
    }
}
