/*
 * Exception raised for native panics and unrecognised call status codes.
 */
package app.galretro.core

class InternalException(message: String) : kotlin.Exception(message)
