/*
 * Encodes a List<RichItem> as a 4-byte Int element count followed by each element, with
 * FfiConverterTypeRichItem handling every element, so read consumes exactly what write produced.
 */
package app.galretro.core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeRichItem: FfiConverterRustBuffer<List<RichItem>> {
    override fun read(buf: ByteBuffer): List<RichItem> {
        val len = buf.getInt()
        // Elements are read in stored order, and a negative count makes List throw.
        return List<RichItem>(len) {
            FfiConverterTypeRichItem.read(buf)
        }
    }

    override fun allocationSize(value: List<RichItem>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeRichItem.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<RichItem>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeRichItem.write(it, buf)
        }
    }
}
