/*
 * Writes a list of shorts as a four-byte Int count and then each element via FfiConverterShort,
 * and reads them back in the same order.
 */
package app.galretro.core

import java.nio.ByteBuffer

public object FfiConverterSequenceShort: FfiConverterRustBuffer<List<Short>> {
    override fun read(buf: ByteBuffer): List<Short> {
        val len = buf.getInt()
        return List<Short>(len) {
            FfiConverterShort.read(buf)
        }
    }

    override fun allocationSize(value: List<Short>): ULong {
        // Covers the Int written by putInt, so an empty list sizes to just 4.
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterShort.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<Short>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterShort.write(it, buf)
        }
    }
}
