/*
 * Serializes ChannelInfo lists with a leading Int count and each entry encoded by
 * FfiConverterTypeChannelInfo; allocationSize gives the byte total that write will produce.
 */
package app.galretro.core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeChannelInfo: FfiConverterRustBuffer<List<ChannelInfo>> {
    override fun read(buf: ByteBuffer): List<ChannelInfo> {
        // The count fixes how many records are read, and buf advances past each one in turn.
        val len = buf.getInt()
        return List<ChannelInfo>(len) {
            FfiConverterTypeChannelInfo.read(buf)
        }
    }

    override fun allocationSize(value: List<ChannelInfo>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeChannelInfo.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<ChannelInfo>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeChannelInfo.write(it, buf)
        }
    }
}
