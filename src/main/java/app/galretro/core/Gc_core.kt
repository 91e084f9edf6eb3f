/*
 * Binds the native gc_core library through JNA and runs native calls through a status record: the
 * callback fills an UniffiRustCallStatus, and uniffiCheckCallStatus then turns an error code into
 * the handler's typed exception and a panic or unknown code into InternalException. Calls in the
 * other direction, where Kotlin code serves the native side, go through the trait-interface
 * helpers, which catch Kotlin exceptions and write a code and buffer into the status instead of
 * throwing. The library's contract version and per-function checksums are compared to fixed
 * constants, and any mismatch throws RuntimeException. The use extension and cleaner factory
 * handle releasing Disposable values and picking a cleaner.
 */
package app.galretro.core

import com.sun.jna.Library
import com.sun.jna.Native

// Resolves the native library name; a system property may override the default.
@Synchronized
internal fun findLibraryName(componentName: String): String {
    // The property key embeds componentName; for a component named gc_core it is
    // uniffi.component.gc_core.libraryOverride, and its value is returned verbatim as the JNA
    // library name or path.
    val libOverride = System.getProperty("uniffi.component.$componentName.libraryOverride")
    if (libOverride != null) {
        return libOverride
    }
    // With no override the name is fixed whatever componentName is; JNA expands it per platform,
    // e.g. libgc_core.so on Linux or gc_core.dll on Windows.
    return "gc_core"
}

/**
 * Reified Lib lets the interface class be passed to Native.load, which binds each interface method
 * to the exported symbol of the same name in the resolved library.
 */
private inline fun <reified Lib : Library> loadIndirect(
    componentName: String
): Lib {
    return Native.load<Lib>(findLibraryName(componentName), Lib::class.java)
}

/**
 * Values of UniffiRustCallStatus.code, typed Byte; the trait-interface helpers below set 1
 * together with a lowered error and 2 together with a message string.
 */
internal const val UNIFFI_CALL_SUCCESS = 0.toByte()
internal const val UNIFFI_CALL_ERROR = 1.toByte()
internal const val UNIFFI_CALL_UNEXPECTED_ERROR = 2.toByte()

// Helpers for calling Rust

// Call a rust function that returns a Result<>.  Pass in the Error class companion that corresponds to the Err
internal inline fun <U, E: Exception> uniffiRustCallWithError(errorHandler: UniffiRustCallStatusErrorHandler<E>, callback: (UniffiRustCallStatus) -> U): U {
    // A fresh status is created for each call and passed into the callback, so no status is shared
    // between calls.
    var status = UniffiRustCallStatus()
    val return_value = callback(status)
    // The status is checked only after the callback returns; on any non-success code the check
    // throws and return_value is discarded, so a caller never receives a value from a failed call.
    uniffiCheckCallStatus(errorHandler, status)
    return return_value
}

// Check UniffiRustCallStatus and throw an error if the call wasn't successful
internal inline fun<E: Exception> uniffiCheckCallStatus(errorHandler: UniffiRustCallStatusErrorHandler<E>, status: UniffiRustCallStatus) {
    if (status.isSuccess()) {
        return
    } else if (status.isError()) {
        // Error code: errorHandler.lift decodes error_buf into an E, which is thrown to the
        // caller.
        throw errorHandler.lift(status.error_buf)
    } else if (status.isPanic()) {
        // an empty buffer means no panic message was passed back
        if (status.error_buf.len > 0) {
            // Panic with a message: the buffer is decoded as a string and becomes the exception
            // message.
            throw InternalException(FfiConverterString.lift(status.error_buf))
        } else {
            throw InternalException("Rust panic")
        }
    } else {
        // Any code that none of the three predicates accept ends here, e.g. a code of 3 gives the
        // message Unknown rust call status: 3.
        throw InternalException("Unknown rust call status: ${status.code}")
    }
}

// Call a rust function that returns a plain value
internal inline fun <U> uniffiRustCall(callback: (UniffiRustCallStatus) -> U): U {
    // Calls with no declared error type still pass through the same check, with
    // UniffiNullRustCallStatusErrorHandler in place of a typed handler.
    return uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler, callback)
}

/**
 * Used where native code calls into Kotlin: nothing is thrown back across the boundary, and on
 * success callStatus is left untouched.
 */
internal inline fun<T> uniffiTraitInterfaceCall(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
) {
    try {
        // writeReturn runs inside the try, so an exception while writing the result is reported
        // the same way as one from makeCall.
        writeReturn(makeCall())
    } catch(e: kotlin.Exception) {
        // Only kotlin.Exception is caught; a Throwable that is not an Exception, such as an Error,
        // propagates out.
        callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
        // The text is e.toString(), i.e. the exception class name followed by its message, lowered
        // into a string buffer.
        callStatus.error_buf = FfiConverterString.lower(e.toString())
    }
}

/**
 * Like uniffiTraitInterfaceCall, but exceptions of the declared type E are reported as expected
 * errors; E is reified so the is E test can run at runtime.
 */
internal inline fun<T, reified E: Throwable> uniffiTraitInterfaceCallWithError(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
    lowerError: (E) -> RustBuffer.ByValue
) {
    try {
        writeReturn(makeCall())
    } catch(e: kotlin.Exception) {
        // An exception of type E gets code 1 with lowerError's buffer; any other Exception gets
        // code 2 with its toString text, as in uniffiTraitInterfaceCall.
        if (e is E) {
            callStatus.code = UNIFFI_CALL_ERROR
            callStatus.error_buf = lowerError(e)
        } else {
            callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
            callStatus.error_buf = FfiConverterString.lower(e.toString())
        }
    }
}

// Check the contract version of the loaded library
internal fun uniffiCheckContractApiVersion(lib: IntegrityCheckingUniffiLib) {
    // Get the bindings contract version from our ComponentInterface
    val bindings_contract_version = 29
    // Get the scaffolding contract version by calling into the library
    val scaffolding_contract_version = lib.ffi_gc_core_uniffi_contract_version()
    // Exact equality is required: a library reporting 28 or 30 against the hard-coded 29 throws
    // either way.
    if (bindings_contract_version != scaffolding_contract_version) {
        throw RuntimeException("UniFFI contract version mismatch: try cleaning and rebuilding your project")
    }
}

// Check the API checksums for functions in the loaded library
internal fun uniffiCheckApiChecksums(lib: IntegrityCheckingUniffiLib) {
// Checks run in order and the first mismatch throws, so later entries are not queried; negative
// literals are parenthesised because unary minus on a Short yields an Int in Kotlin, which would
// not compare with the Short result.
if (lib.uniffi_gc_core_checksum_method_eventlistener_on_event() != 20905.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
if (lib.uniffi_gc_core_checksum_method_gcclient_add_reaction() != (-1817).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
if (lib.uniffi_gc_core_checksum_method_gcclient_connect() != 16272.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
if (lib.uniffi_gc_core_checksum_method_gcclient_connect_with_token() != (-27594).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
if (lib.uniffi_gc_core_checksum_method_gcclient_delete_message() != (-23024).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
if (lib.uniffi_gc_core_checksum_method_gcclient_disconnect() != 20246.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
if (lib.uniffi_gc_core_checksum_method_gcclient_edit_message() != (-3523).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
if (lib.uniffi_gc_core_checksum_method_gcclient_fetch() != (-14909).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
if (lib.uniffi_gc_core_checksum_method_gcclient_logout() != (-28252).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
if (lib.uniffi_gc_core_checksum_method_gcclient_mark_read() != (-12331).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
if (lib.uniffi_gc_core_checksum_method_gcclient_register() != (-17724).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
if (lib.uniffi_gc_core_checksum_method_gcclient_remove_reaction() != (-5212).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
if (lib.uniffi_gc_core_checksum_method_gcclient_request_history() != (-18011).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
if (lib.uniffi_gc_core_checksum_method_gcclient_request_private_history() != (-11240).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
if (lib.uniffi_gc_core_checksum_method_gcclient_send_message() != (-24568).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
if (lib.uniffi_gc_core_checksum_method_gcclient_send_message_inner() != (-29287).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
if (lib.uniffi_gc_core_checksum_method_gcclient_send_typing() != (-6913).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
if (lib.uniffi_gc_core_checksum_method_gcclient_send_typing_dm() != 14566.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
if (lib.uniffi_gc_core_checksum_method_gcclient_set_display_name() != 3477.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
if (lib.uniffi_gc_core_checksum_method_gcclient_set_identity_color() != 25959.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
if (lib.uniffi_gc_core_checksum_method_gcclient_upload() != 14558.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
if (lib.uniffi_gc_core_checksum_method_gcclient_upload_avatar() != (-11423).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
if (lib.uniffi_gc_core_checksum_method_gcclient_voice_is_active() != 14282.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
if (lib.uniffi_gc_core_checksum_method_gcclient_voice_join() != (-31998).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
if (lib.uniffi_gc_core_checksum_method_gcclient_voice_leave() != 4676.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
if (lib.uniffi_gc_core_checksum_method_gcclient_voice_pull_playback() != 17650.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
if (lib.uniffi_gc_core_checksum_method_gcclient_voice_push_capture() != (-19367).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
if (lib.uniffi_gc_core_checksum_method_gcclient_voice_self_transmitting() != (-11641).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
if (lib.uniffi_gc_core_checksum_method_gcclient_voice_set_deafened() != (-18850).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
if (lib.uniffi_gc_core_checksum_method_gcclient_voice_set_muted() != (-6687).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
if (lib.uniffi_gc_core_checksum_method_gcclient_voice_set_ptt_active() != 14928.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
if (lib.uniffi_gc_core_checksum_method_gcclient_voice_set_ptt_enabled() != 18441.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
if (lib.uniffi_gc_core_checksum_method_gcclient_voice_set_user_muted() != 32701.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
if (lib.uniffi_gc_core_checksum_method_gcclient_voice_set_user_volume() != (-8361).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
if (lib.uniffi_gc_core_checksum_method_gcclient_voice_set_vad_sensitivity() != 9096.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
if (lib.uniffi_gc_core_checksum_method_gcclient_voice_speaking() != 24311.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
// The constructor checksum is the last of 37 entries: one event listener method, 35 client methods
// and this one.
if (lib.uniffi_gc_core_checksum_constructor_gcclient_new() != (-13732).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
}

internal const val IDX_CALLBACK_FREE = 0
// Callback return codes
internal const val UNIFFI_CALLBACK_SUCCESS = 0
/**
 * Same numbers as the UNIFFI_CALL_* status codes, but typed Int instead of Byte.
 */
internal const val UNIFFI_CALLBACK_ERROR = 1
internal const val UNIFFI_CALLBACK_UNEXPECTED_ERROR = 2

// Touching the lazy instance loads and verifies the native library.
fun uniffiEnsureInitialized() {
    // The value is discarded; the property access itself is the whole effect.
    UniffiLib.INSTANCE
}

// Runs the block, then destroys the receiver (if any), ignoring errors from destroy.
inline fun <T : Disposable?, R> T.use(block: (T) -> R): R =
    try {
        // The block's result or exception is what the caller sees; destroy still runs afterwards
        // in either case.
        block(this)
    } finally {
        try {
            // A null receiver skips destroy through the safe call; catching Throwable means a
            // failing destroy never replaces the block's result or exception.
            this?.destroy()
        } catch (e: Throwable) {
            // errors while destroying are ignored
        }
    }

// Prefers java.lang.ref.Cleaner when the runtime provides it, else falls back to the JNA cleaner.
internal fun UniffiCleaner.Companion.create(): UniffiCleaner =
    try {
        // Probes for the class by name only; java.lang.ref.Cleaner exists from Java 9 on.
        Class.forName("java.lang.ref.Cleaner")
        JavaLangRefCleaner()
    } catch (e: ClassNotFoundException) {
        // Only ClassNotFoundException selects the fallback; any other failure, including one from
        // the Cleaner.create inside JavaLangRefCleaner, propagates.
        UniffiJnaCleaner()
    }
