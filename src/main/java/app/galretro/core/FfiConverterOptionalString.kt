/*
 * Encodes a nullable string as a presence tag byte followed, when non-null, by the payload
 * FfiConverterString produces; allocationSize and write must agree on that layout.
 */
package app.galretro.core

import java.nio.ByteBuffer

public object FfiConverterOptionalString: FfiConverterRustBuffer<String?> {
    // A leading tag byte marks presence: 0 for null, 1 when a string follows
    override fun read(buf: ByteBuffer): String? {
        // Any nonzero tag counts as present, not just 1.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterString.read(buf)
    }

    override fun allocationSize(value: String?): ULong {
        if (value == null) {
            // A null value needs only the tag byte.
            return 1UL
        } else {
            return 1UL + FfiConverterString.allocationSize(value)
        }
    }

    override fun write(value: String?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterString.write(value, buf)
        }
    }
}
