/*
 * Turns the error buffer from a failed call into a value of type E.
 */
package app.galretro.core

/**
 * @suppress
 */
interface UniffiRustCallStatusErrorHandler<E> {
    fun lift(error_buf: RustBuffer.ByValue): E
}
