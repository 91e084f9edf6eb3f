/*
 * Serializes an AttachmentInfo record field by field into a buffer. read, allocationSize and write
 * all walk the six fields in the same order: id, filename, fileType, size, url, thumbnailUrl. The
 * encoding carries no field names, so any reordering would misalign every later field.
 */
package app.galretro.core

import java.nio.ByteBuffer

public object FfiConverterTypeAttachmentInfo: FfiConverterRustBuffer<AttachmentInfo> {
    override fun read(buf: ByteBuffer): AttachmentInfo {
        return AttachmentInfo(
            id = FfiConverterLong.read(buf),
            filename = FfiConverterString.read(buf),
            fileType = FfiConverterString.read(buf),
            size = FfiConverterULong.read(buf),
            url = FfiConverterString.read(buf),
            thumbnailUrl = FfiConverterOptionalString.read(buf),
        )
    }

    /**
     * The string terms are upper bounds, not exact sizes: a filename of "a.png" reserves 4 + 5 × 3
     * = 19 bytes, though write emits only 4 + 5 = 9 for it.
     */
    override fun allocationSize(value: AttachmentInfo) = (
            FfiConverterLong.allocationSize(value.id) +
            FfiConverterString.allocationSize(value.filename) +
            FfiConverterString.allocationSize(value.fileType) +
            FfiConverterULong.allocationSize(value.size) +
            FfiConverterString.allocationSize(value.url) +
            FfiConverterOptionalString.allocationSize(value.thumbnailUrl)
    )

    override fun write(value: AttachmentInfo, buf: ByteBuffer) {
        FfiConverterLong.write(value.id, buf)
        FfiConverterString.write(value.filename, buf)
        FfiConverterString.write(value.fileType, buf)
        FfiConverterULong.write(value.size, buf)
        FfiConverterString.write(value.url, buf)
        FfiConverterOptionalString.write(value.thumbnailUrl, buf)
    }
}
