/*
 * Frames a list of AttachmentInfo records as an Int count, then each record encoded by
 * FfiConverterTypeAttachmentInfo; read consumes exactly that sequence from the buffer's current
 * position.
 */
package app.galretro.core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeAttachmentInfo: FfiConverterRustBuffer<List<AttachmentInfo>> {
    override fun read(buf: ByteBuffer): List<AttachmentInfo> {
        val len = buf.getInt()
        return List<AttachmentInfo>(len) {
            FfiConverterTypeAttachmentInfo.read(buf)
        }
    }

    override fun allocationSize(value: List<AttachmentInfo>): ULong {
        val sizeForLength = 4UL
        // Sums the per-record sizes, so records of differing length are each measured rather than
        // assumed uniform.
        val sizeForItems = value.map { FfiConverterTypeAttachmentInfo.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<AttachmentInfo>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeAttachmentInfo.write(it, buf)
        }
    }
}
