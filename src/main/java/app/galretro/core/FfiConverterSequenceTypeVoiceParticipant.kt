/*
 * Encodes a List<VoiceParticipant> as a 4-byte Int count followed by each element via
 * FfiConverterTypeVoiceParticipant, and allocationSize reserves the count plus each element's own
 * estimate.
 */
package app.galretro.core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeVoiceParticipant: FfiConverterRustBuffer<List<VoiceParticipant>> {
    override fun read(buf: ByteBuffer): List<VoiceParticipant> {
        val len = buf.getInt()
        return List<VoiceParticipant>(len) {
            FfiConverterTypeVoiceParticipant.read(buf)
        }
    }

    override fun allocationSize(value: List<VoiceParticipant>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeVoiceParticipant.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<VoiceParticipant>, buf: ByteBuffer) {
        // The count goes first because read sizes the result list from it before decoding any
        // element.
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeVoiceParticipant.write(it, buf)
        }
    }
}
