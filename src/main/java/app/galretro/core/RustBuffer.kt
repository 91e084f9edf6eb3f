/*
 * Mirrors the Rust buffer struct over JNA as capacity, length and data pointer, in that field
 * order. alloc asks the Rust side for memory and checks the call status, create wraps an existing
 * pointer without allocating, and free hands a buffer back to Rust. asByteBuffer gives a
 * big-endian view of the first len bytes.
 */
package app.galretro.core

import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.nio.ByteBuffer
import java.nio.ByteOrder

// Buffer struct shared with the Rust side across the FFI.
@Structure.FieldOrder("capacity", "len", "data")
open class RustBuffer : Structure() {
    @JvmField var capacity: Long = 0
    @JvmField var len: Long = 0
    @JvmField var data: Pointer? = null

    class ByValue : RustBuffer(), Structure.ByValue
    class ByReference : RustBuffer(), Structure.ByReference

    /**
     * Copies the three fields only, so both structs then point at the same native data.
     */
    internal fun setValue(other: RustBuffer) {
        capacity = other.capacity
        len = other.len
        data = other.data
    }

    fun asByteBuffer(): ByteBuffer? {
        // A null data pointer yields null rather than an empty buffer.
        val bb = this.data?.getByteBuffer(0, this.len)
        if(bb != null) {
            return bb.order(ByteOrder.BIG_ENDIAN)
        } else {
            return null
        }
    }

    companion object {
        internal fun alloc(size: ULong = 0UL): RustBuffer.ByValue {
            val handler = UniffiNullRustCallStatusErrorHandler
            val status = UniffiRustCallStatus()
            val buffer = UniffiLib.INSTANCE.ffi_gc_core_rustbuffer_alloc(size.toLong(), status)
            uniffiCheckCallStatus(handler, status)
            // A null data pointer is rejected even after the status check passes.
            if (buffer.data == null) {
                throw RuntimeException("RustBuffer.alloc() returned null data pointer (size=${size})")
            }
            return buffer
        }

        internal fun create(capacity: ULong, len: ULong, data: Pointer?): RustBuffer.ByValue {
            val buffer = RustBuffer.ByValue()
            buffer.capacity = capacity.toLong()
            buffer.len = len.toLong()
            buffer.data = data
            return buffer
        }

        internal fun free(buf: RustBuffer.ByValue) {
            val handler = UniffiNullRustCallStatusErrorHandler
            val status = UniffiRustCallStatus()
            UniffiLib.INSTANCE.ffi_gc_core_rustbuffer_free(buf, status)
            uniffiCheckCallStatus(handler, status)
        }
    }
}
