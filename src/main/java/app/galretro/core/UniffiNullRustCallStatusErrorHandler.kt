/*
 * Handles errors for calls with no error type: it frees the buffer unread and returns a generic
 * InternalException.
 */
package app.galretro.core

internal object UniffiNullRustCallStatusErrorHandler : UniffiRustCallStatusErrorHandler<InternalException> {
    override fun lift(error_buf: RustBuffer.ByValue): InternalException {
        RustBuffer.free(error_buf)
        return InternalException("Unexpected CALL_ERROR")
    }
}
