package app.galretro.core

/** The error of the calls that may fail: upload, uploadAvatar and fetch. */
sealed class CoreException: kotlin.Exception() {

    class Http(
        val `detail`: kotlin.String
    ) : CoreException() {
        override val message
            get() = "detail=${ `detail` }"
    }

    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<CoreException> {
        override fun lift(error_buf: RustBuffer.ByValue): CoreException = FfiConverterTypeCoreError.lift(error_buf)
    }
}
