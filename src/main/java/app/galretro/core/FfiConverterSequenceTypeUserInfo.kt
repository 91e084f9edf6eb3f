/*
 * Encodes a List<UserInfo> as a 4-byte Int count and then each element through
 * FfiConverterTypeUserInfo, with read mirroring write's order.
 */
package app.galretro.core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeUserInfo: FfiConverterRustBuffer<List<UserInfo>> {
    override fun read(buf: ByteBuffer): List<UserInfo> {
        val len = buf.getInt()
        return List<UserInfo>(len) {
            FfiConverterTypeUserInfo.read(buf)
        }
    }

    override fun allocationSize(value: List<UserInfo>): ULong {
        val sizeForLength = 4UL
        // An empty list sums to 0, so its reserved size is just the 4 count bytes.
        val sizeForItems = value.map { FfiConverterTypeUserInfo.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<UserInfo>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeUserInfo.write(it, buf)
        }
    }
}
