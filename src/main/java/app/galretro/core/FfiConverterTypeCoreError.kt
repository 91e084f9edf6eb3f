/*
 * Maps a CoreException to and from a ByteBuffer as an Int tag followed by that variant's fields.
 * The only variant handled is Http, with tag 1, which carries a detail string.
 */
package app.galretro.core

import java.nio.ByteBuffer

public object FfiConverterTypeCoreError : FfiConverterRustBuffer<CoreException> {
    override fun read(buf: ByteBuffer): CoreException {
        
            // Any tag other than 1 throws, because there is no variant to decode it into.
            return when(buf.getInt()) {
            1 -> CoreException.Http(
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
        
    }

    /**
     * An Http value needs 4 bytes for the Int tag plus the encoded size of detail.
     */
    override fun allocationSize(value: CoreException): ULong {
        return when(value) {
            is CoreException.Http -> (
                4UL
                + FfiConverterString.allocationSize(value.`detail`)
                )
        }
    }

    override fun write(value: CoreException, buf: ByteBuffer) {
        when(value) {
            is CoreException.Http -> {
                buf.putInt(1)
                FfiConverterString.write(value.`detail`, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }

}
