/*
 * Converts a ReactionInfo to and from a byte buffer as its emoji, count and reacted fields in that
 * fixed order, and read, allocationSize and write all walk the same sequence.
 */
package app.galretro.core

import java.nio.ByteBuffer

public object FfiConverterTypeReactionInfo: FfiConverterRustBuffer<ReactionInfo> {
    override fun read(buf: ByteBuffer): ReactionInfo {
        // Arguments are read in the order write puts them, so any reordering here must be mirrored
        // in write.
        return ReactionInfo(
            FfiConverterString.read(buf),
            FfiConverterInt.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: ReactionInfo) = (
            FfiConverterString.allocationSize(value.`emoji`) +
            FfiConverterInt.allocationSize(value.`count`) +
            FfiConverterBoolean.allocationSize(value.`reacted`)
    )

    override fun write(value: ReactionInfo, buf: ByteBuffer) {
            FfiConverterString.write(value.`emoji`, buf)
            FfiConverterInt.write(value.`count`, buf)
            FfiConverterBoolean.write(value.`reacted`, buf)
    }
}
