/*
 * Serializes a ChannelInfo record as its eight fields laid out back to back with no names or tags.
 * read, allocationSize and write must keep the same order, because a reader finds each field only
 * by its position.
 */
package app.galretro.core

import java.nio.ByteBuffer

public object FfiConverterTypeChannelInfo: FfiConverterRustBuffer<ChannelInfo> {
    override fun read(buf: ByteBuffer): ChannelInfo {
        return ChannelInfo(
            id = FfiConverterLong.read(buf),
            name = FfiConverterString.read(buf),
            description = FfiConverterOptionalString.read(buf),
            isText = FfiConverterBoolean.read(buf),
            isVoice = FfiConverterBoolean.read(buf),
            isPrivate = FfiConverterBoolean.read(buf),
            position = FfiConverterInt.read(buf),
            unreadCount = FfiConverterUInt.read(buf),
        )
    }

    /**
     * The string part is an estimate: a name of "general" reserves 4 + 7 × 3 = 25 bytes, while
     * write emits 4 + 7 = 11 bytes for it.
     */
    override fun allocationSize(value: ChannelInfo) = (
            FfiConverterLong.allocationSize(value.id) +
            FfiConverterString.allocationSize(value.name) +
            FfiConverterOptionalString.allocationSize(value.description) +
            FfiConverterBoolean.allocationSize(value.isText) +
            FfiConverterBoolean.allocationSize(value.isVoice) +
            FfiConverterBoolean.allocationSize(value.isPrivate) +
            FfiConverterInt.allocationSize(value.position) +
            FfiConverterUInt.allocationSize(value.unreadCount)
    )

    override fun write(value: ChannelInfo, buf: ByteBuffer) {
        FfiConverterLong.write(value.id, buf)
        FfiConverterString.write(value.name, buf)
        FfiConverterOptionalString.write(value.description, buf)
        // isText, isVoice and isPrivate must stay in this exact order; swapping two would silently
        // swap those flags on read.
        FfiConverterBoolean.write(value.isText, buf)
        FfiConverterBoolean.write(value.isVoice, buf)
        FfiConverterBoolean.write(value.isPrivate, buf)
        FfiConverterInt.write(value.position, buf)
        FfiConverterUInt.write(value.unreadCount, buf)
    }
}
