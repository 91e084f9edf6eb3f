/*
 * Converts a VoiceParticipant to and from a byte buffer as userId, name, isMuted and isDeafened,
 * and read, allocationSize and write all use that order.
 */
package app.galretro.core

import java.nio.ByteBuffer

public object FfiConverterTypeVoiceParticipant: FfiConverterRustBuffer<VoiceParticipant> {
    override fun read(buf: ByteBuffer): VoiceParticipant {
        // The two Boolean reads come back in write's order, muted first and then deafened.
        // Swapping them would still parse but would flip the two states.
        return VoiceParticipant(
            FfiConverterLong.read(buf),
            FfiConverterString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: VoiceParticipant) = (
            FfiConverterLong.allocationSize(value.`userId`) +
            FfiConverterString.allocationSize(value.`name`) +
            FfiConverterBoolean.allocationSize(value.`isMuted`) +
            FfiConverterBoolean.allocationSize(value.`isDeafened`)
    )

    override fun write(value: VoiceParticipant, buf: ByteBuffer) {
            FfiConverterLong.write(value.`userId`, buf)
            FfiConverterString.write(value.`name`, buf)
            FfiConverterBoolean.write(value.`isMuted`, buf)
            FfiConverterBoolean.write(value.`isDeafened`, buf)
    }
}
