/*
 * Encodes each RichItem variant as a four-byte Int tag followed by that variant's fields, and
 * decodes it back. write puts a tag from 1 to 5 and then each field in order, and read switches on
 * that tag and reads the same fields in the same order. allocationSize predicts the byte count, so
 * a buffer can be sized before write fills it. The tag numbers, the field order and the converter
 * used for each field must stay identical across all three methods, or bytes written by one side
 * are misread by the other.
 */
package app.galretro.core

import java.nio.ByteBuffer

public object FfiConverterTypeRichItem : FfiConverterRustBuffer<RichItem> {
    override fun read(buf: ByteBuffer): RichItem {
        // The tag is consumed first, which leaves the buffer at the variant's first field; any tag
        // outside 1 to 5 throws a RuntimeException instead of picking a variant.
        return when(buf.getInt()) {
            // LinkPreview carries one required string and then four optional strings, in the same
            // order write puts them.
            1 -> RichItem.LinkPreview(
                FfiConverterString.read(buf),
                FfiConverterOptionalString.read(buf),
                FfiConverterOptionalString.read(buf),
                FfiConverterOptionalString.read(buf),
                FfiConverterOptionalString.read(buf),
                )
            2 -> RichItem.Image(
                FfiConverterString.read(buf),
                FfiConverterOptionalString.read(buf),
                )
            3 -> RichItem.Gif(
                FfiConverterString.read(buf),
                FfiConverterOptionalString.read(buf),
                )
            4 -> RichItem.Video(
                FfiConverterString.read(buf),
                FfiConverterOptionalString.read(buf),
                FfiConverterOptionalString.read(buf),
                )
            // Mention is the only variant whose first field is a Long rather than a string.
            5 -> RichItem.Mention(
                FfiConverterLong.read(buf),
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * Each branch adds 4 bytes for the Int tag to the sizes of its fields. For example, an Image
     * costs 4 plus the size of the url plus the size of the optional thumbnail. The when is the
     * returned value, so every variant needs a branch here.
     */
    override fun allocationSize(value: RichItem) = when(value) {
        is RichItem.LinkPreview -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
                + FfiConverterString.allocationSize(value.`url`)
                + FfiConverterOptionalString.allocationSize(value.`title`)
                + FfiConverterOptionalString.allocationSize(value.`description`)
                + FfiConverterOptionalString.allocationSize(value.`imageUrl`)
                + FfiConverterOptionalString.allocationSize(value.`siteName`)
            )
        }
        is RichItem.Image -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
                + FfiConverterString.allocationSize(value.`url`)
                + FfiConverterOptionalString.allocationSize(value.`thumbnailUrl`)
            )
        }
        is RichItem.Gif -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
                + FfiConverterString.allocationSize(value.`url`)
                + FfiConverterOptionalString.allocationSize(value.`previewUrl`)
            )
        }
        is RichItem.Video -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
                + FfiConverterString.allocationSize(value.`url`)
                + FfiConverterOptionalString.allocationSize(value.`thumbnailUrl`)
                + FfiConverterOptionalString.allocationSize(value.`title`)
            )
        }
        is RichItem.Mention -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
                + FfiConverterLong.allocationSize(value.`userId`)
                + FfiConverterString.allocationSize(value.`username`)
            )
        }
    }

    /**
     * The tag goes in before the fields, and these tag numbers are what read switches on, so
     * changing a tag here without changing read breaks decoding.
     */
    override fun write(value: RichItem, buf: ByteBuffer) {
        when(value) {
            is RichItem.LinkPreview -> {
                buf.putInt(1)
                FfiConverterString.write(value.`url`, buf)
                FfiConverterOptionalString.write(value.`title`, buf)
                FfiConverterOptionalString.write(value.`description`, buf)
                FfiConverterOptionalString.write(value.`imageUrl`, buf)
                FfiConverterOptionalString.write(value.`siteName`, buf)
                Unit
            }
            is RichItem.Image -> {
                buf.putInt(2)
                FfiConverterString.write(value.`url`, buf)
                FfiConverterOptionalString.write(value.`thumbnailUrl`, buf)
                Unit
            }
            is RichItem.Gif -> {
                buf.putInt(3)
                FfiConverterString.write(value.`url`, buf)
                FfiConverterOptionalString.write(value.`previewUrl`, buf)
                Unit
            }
            is RichItem.Video -> {
                buf.putInt(4)
                FfiConverterString.write(value.`url`, buf)
                FfiConverterOptionalString.write(value.`thumbnailUrl`, buf)
                FfiConverterOptionalString.write(value.`title`, buf)
                Unit
            }
            is RichItem.Mention -> {
                // Mention writes its Long userId before the username, which matches what read
                // expects after tag 5.
                buf.putInt(5)
                FfiConverterLong.write(value.`userId`, buf)
                FfiConverterString.write(value.`username`, buf)
                Unit
            }
        }
    }
}
