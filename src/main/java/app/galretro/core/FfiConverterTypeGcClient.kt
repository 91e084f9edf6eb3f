/*
 * Passes GcClient objects across the native boundary as 8-byte pointers: lowering hands over the
 * result of uniffiClonePointer, and lifting or reading wraps a received pointer in a new GcClient.
 */
package app.galretro.core

import com.sun.jna.Pointer
import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeGcClient : FfiConverter<GcClient, Pointer> {
    override fun lower(value: GcClient): Pointer = value.uniffiClonePointer()

    override fun lift(value: Pointer): GcClient = GcClient(value)

    override fun read(buf: ByteBuffer): GcClient = lift(Pointer(buf.getLong()))

    override fun allocationSize(value: GcClient) = 8UL

    override fun write(value: GcClient, buf: ByteBuffer) {
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}
