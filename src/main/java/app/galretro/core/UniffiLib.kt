/*
 * Declares the native functions that JNA binds from the gc_core library, and lazily builds one
 * shared bound instance plus a shared cleaner. On first access to INSTANCE the library is loaded
 * twice, first through IntegrityCheckingUniffiLib and then as UniffiLib, and the event listener
 * callback interface is registered with the second binding. Most functions take a
 * UniffiRustCallStatus as their last argument, which the native side writes to report the outcome.
 * Compound values such as text travel as RustBuffer.ByValue and objects as Pointer. The
 * rust_future functions come in groups of poll, cancel, free and complete for each result type,
 * each group addressed by a Long handle.
 */
package app.galretro.core

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

/**
 * JNA maps each declared function by name and binds its arguments by position, so names, parameter
 * order and types must match the native signatures exactly.
 */
internal interface UniffiLib : Library {
    companion object {
        /**
         * Kotlin's lazy delegate runs this block once, synchronized by default. If the block
         * throws, no value is cached and the next access runs the whole block again, including
         * both loads.
         */
        internal val INSTANCE: UniffiLib by lazy {
            // Verify contract version and checksums through a separate binding before loading the full one
            Native.load(findLibraryName("gc_core"), IntegrityCheckingUniffiLib::class.java)
                .also { lib: IntegrityCheckingUniffiLib ->
                    uniffiCheckContractApiVersion(lib)
                    // The value of this first load expression is dropped, so the checking binding
                    // is not kept. Only what these two calls do matters, and they run before the
                    // full binding is loaded.
                    uniffiCheckApiChecksums(lib)
                }
            // As the block's last expression this becomes INSTANCE. Because registration sits
            // inside also, it completes before any caller can obtain the instance.
            Native.load(findLibraryName("gc_core"), UniffiLib::class.java)
                .also { lib: UniffiLib ->
                    uniffiCallbackInterfaceEventListener.register(lib)
                }
        }

        /**
         * Has its own lazy block, separate from INSTANCE's initializer, and runs once on first
         * access.
         */
        internal val CLEANER: UniffiCleaner by lazy {
            UniffiCleaner.create()
        }
    }

    /**
     * Takes an existing listener pointer and returns a Pointer; any error is reported through
     * uniffi_out_err rather than through the return value.
     */
    fun uniffi_gc_core_fn_clone_eventlistener(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Pointer

    fun uniffi_gc_core_fn_clone_gcclient(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Pointer

    /**
     * The listener arrives as a Pointer, so a Kotlin listener must already be turned into a native
     * pointer before the call; the returned Pointer is the new client.
     */
    fun uniffi_gc_core_fn_constructor_gcclient_new(
        `listener`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Pointer

    /**
     * Releases the object behind ptr; after this call the same pointer must not be passed to any
     * function here.
     */
    fun uniffi_gc_core_fn_free_eventlistener(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * Same contract as free_eventlistener, for client pointers.
     */
    fun uniffi_gc_core_fn_free_gcclient(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * Takes the vtable structure whose callbacks native code calls into Kotlin. JNA callbacks stop
     * working once garbage-collected, so the structure must stay reachable for as long as native
     * code may use it.
     */
    fun uniffi_gc_core_fn_init_callback_vtable_eventlistener(
        `vtable`: UniffiVTableCallbackInterfaceEventListener,
    ): Unit

    /**
     * Calls on_event on a native listener, with the event already serialized into a RustBuffer.
     */
    fun uniffi_gc_core_fn_method_eventlistener_on_event(
        `ptr`: Pointer,
        `event`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * messageId crosses as a plain Long while emoji is a serialized buffer; remove_reaction takes
     * the same arguments.
     */
    fun uniffi_gc_core_fn_method_gcclient_add_reaction(
        `ptr`: Pointer,
        `messageId`: Long,
        `emoji`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * Each credential is its own buffer and the function returns Unit, so the status written to
     * uniffi_out_err is the only failure signal.
     */
    fun uniffi_gc_core_fn_method_gcclient_connect(
        `ptr`: Pointer,
        `server`: RustBuffer.ByValue,
        `username`: RustBuffer.ByValue,
        `password`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * Takes a single token buffer where connect takes username and password.
     */
    fun uniffi_gc_core_fn_method_gcclient_connect_with_token(
        `ptr`: Pointer,
        `server`: RustBuffer.ByValue,
        `token`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_gc_core_fn_method_gcclient_delete_message(
        `ptr`: Pointer,
        `messageId`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_gc_core_fn_method_gcclient_disconnect(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_gc_core_fn_method_gcclient_edit_message(
        `ptr`: Pointer,
        `messageId`: Long,
        `newContent`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * Returns a RustBuffer.ByValue holding the serialized result; that native memory stays
     * allocated until it is passed to ffi_gc_core_rustbuffer_free.
     */
    fun uniffi_gc_core_fn_method_gcclient_fetch(
        `ptr`: Pointer,
        `url`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_gc_core_fn_method_gcclient_logout(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_gc_core_fn_method_gcclient_mark_read(
        `ptr`: Pointer,
        `channelId`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * Same as connect plus a displayName buffer; the four buffers must be passed in exactly this
     * order because binding is positional.
     */
    fun uniffi_gc_core_fn_method_gcclient_register(
        `ptr`: Pointer,
        `server`: RustBuffer.ByValue,
        `username`: RustBuffer.ByValue,
        `password`: RustBuffer.ByValue,
        `displayName`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_gc_core_fn_method_gcclient_remove_reaction(
        `ptr`: Pointer,
        `messageId`: Long,
        `emoji`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * beforeId crosses as a buffer while channelId is a plain Long, so beforeId carries a
     * serialized value the native side decodes. request_private_history has the same shape, keyed
     * by otherUserId.
     */
    fun uniffi_gc_core_fn_method_gcclient_request_history(
        `ptr`: Pointer,
        `channelId`: Long,
        `beforeId`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_gc_core_fn_method_gcclient_request_private_history(
        `ptr`: Pointer,
        `otherUserId`: Long,
        `beforeId`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * All seven message arguments are buffers, including channelId and recipientId, which other
     * functions take as plain Longs.
     */
    fun uniffi_gc_core_fn_method_gcclient_send_message(
        `ptr`: Pointer,
        `channelId`: RustBuffer.ByValue,
        `recipientId`: RustBuffer.ByValue,
        `content`: RustBuffer.ByValue,
        `parentId`: RustBuffer.ByValue,
        `parentAuthor`: RustBuffer.ByValue,
        `parentContent`: RustBuffer.ByValue,
        `attachments`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * Same parameter list as send_message, in the same order.
     */
    fun uniffi_gc_core_fn_method_gcclient_send_message_inner(
        `ptr`: Pointer,
        `channelId`: RustBuffer.ByValue,
        `recipientId`: RustBuffer.ByValue,
        `content`: RustBuffer.ByValue,
        `parentId`: RustBuffer.ByValue,
        `parentAuthor`: RustBuffer.ByValue,
        `parentContent`: RustBuffer.ByValue,
        `attachments`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * The flag crosses as a Byte rather than a Kotlin Boolean; send_typing_dm differs only in
     * taking recipientId.
     */
    fun uniffi_gc_core_fn_method_gcclient_send_typing(
        `ptr`: Pointer,
        `channelId`: Long,
        `isTyping`: Byte,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_gc_core_fn_method_gcclient_send_typing_dm(
        `ptr`: Pointer,
        `recipientId`: Long,
        `isTyping`: Byte,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_gc_core_fn_method_gcclient_set_display_name(
        `ptr`: Pointer,
        `displayName`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_gc_core_fn_method_gcclient_set_identity_color(
        `ptr`: Pointer,
        `color`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * Returns a buffer, whereas upload_avatar takes the same three inputs and returns Unit.
     */
    fun uniffi_gc_core_fn_method_gcclient_upload(
        `ptr`: Pointer,
        `filename`: RustBuffer.ByValue,
        `mime`: RustBuffer.ByValue,
        `data`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_gc_core_fn_method_gcclient_upload_avatar(
        `ptr`: Pointer,
        `filename`: RustBuffer.ByValue,
        `mime`: RustBuffer.ByValue,
        `data`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * The answer comes back as a Byte to be read as a flag, and should be used only when the call
     * status reports success.
     */
    fun uniffi_gc_core_fn_method_gcclient_voice_is_active(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Byte

    fun uniffi_gc_core_fn_method_gcclient_voice_join(
        `ptr`: Pointer,
        `channelId`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_gc_core_fn_method_gcclient_voice_leave(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * Playback audio is read from the returned buffer, while voice_push_capture sends capture
     * audio in its pcm buffer.
     */
    fun uniffi_gc_core_fn_method_gcclient_voice_pull_playback(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_gc_core_fn_method_gcclient_voice_push_capture(
        `ptr`: Pointer,
        `pcm`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_gc_core_fn_method_gcclient_voice_self_transmitting(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Byte

    /**
     * The voice setters that follow also take their flags as a Byte.
     */
    fun uniffi_gc_core_fn_method_gcclient_voice_set_deafened(
        `ptr`: Pointer,
        `deafened`: Byte,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_gc_core_fn_method_gcclient_voice_set_muted(
        `ptr`: Pointer,
        `muted`: Byte,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_gc_core_fn_method_gcclient_voice_set_ptt_active(
        `ptr`: Pointer,
        `active`: Byte,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_gc_core_fn_method_gcclient_voice_set_ptt_enabled(
        `ptr`: Pointer,
        `enabled`: Byte,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_gc_core_fn_method_gcclient_voice_set_user_muted(
        `ptr`: Pointer,
        `userId`: Long,
        `muted`: Byte,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * volume is the only Float argument in this interface, and userId selects whose volume it
     * applies to.
     */
    fun uniffi_gc_core_fn_method_gcclient_voice_set_user_volume(
        `ptr`: Pointer,
        `userId`: Long,
        `volume`: Float,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * sensitivity is a 32-bit Int.
     */
    fun uniffi_gc_core_fn_method_gcclient_voice_set_vad_sensitivity(
        `ptr`: Pointer,
        `sensitivity`: Int,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * Returns a serialized buffer rather than a scalar; it is released the same way as fetch's
     * result.
     */
    fun uniffi_gc_core_fn_method_gcclient_voice_speaking(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * Allocates a native buffer of size bytes, with size passed as a 64-bit Long.
     */
    fun ffi_gc_core_rustbuffer_alloc(
        `size`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * Builds a RustBuffer from the ForeignBytes structure passed by value.
     */
    fun ffi_gc_core_rustbuffer_from_bytes(
        `bytes`: ForeignBytes.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * After this call buf must not be read again.
     */
    fun ffi_gc_core_rustbuffer_free(
        `buf`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * Returns the buffer with room for additional more bytes; keep using the returned value rather
     * than buf.
     */
    fun ffi_gc_core_rustbuffer_reserve(
        `buf`: RustBuffer.ByValue,
        `additional`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * Every result type has this same group of four functions, each taking the future's Long
     * handle. poll passes callback and callbackData, and the callback later receives that same
     * value as its data argument.
     */
    fun ffi_gc_core_rust_future_poll_u8(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    /**
     * cancel and free take no call status, so they cannot report errors.
     */
    fun ffi_gc_core_rust_future_cancel_u8(`handle`: Long): Unit

    fun ffi_gc_core_rust_future_free_u8(`handle`: Long): Unit

    /**
     * The u8 result comes back as a Byte, the same Kotlin type that the i8 variant returns.
     */
    fun ffi_gc_core_rust_future_complete_u8(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Byte

    fun ffi_gc_core_rust_future_poll_i8(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_gc_core_rust_future_cancel_i8(`handle`: Long): Unit

    fun ffi_gc_core_rust_future_free_i8(`handle`: Long): Unit

    fun ffi_gc_core_rust_future_complete_i8(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Byte

    fun ffi_gc_core_rust_future_poll_u16(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_gc_core_rust_future_cancel_u16(`handle`: Long): Unit

    fun ffi_gc_core_rust_future_free_u16(`handle`: Long): Unit

    /**
     * u16 and i16 both return Short, so an unsigned value such as 40000 arrives as -25536 and must
     * be reinterpreted.
     */
    fun ffi_gc_core_rust_future_complete_u16(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Short

    fun ffi_gc_core_rust_future_poll_i16(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_gc_core_rust_future_cancel_i16(`handle`: Long): Unit

    fun ffi_gc_core_rust_future_free_i16(`handle`: Long): Unit

    fun ffi_gc_core_rust_future_complete_i16(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Short

    fun ffi_gc_core_rust_future_poll_u32(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_gc_core_rust_future_cancel_u32(`handle`: Long): Unit

    fun ffi_gc_core_rust_future_free_u32(`handle`: Long): Unit

    /**
     * u32 also returns Int: 3000000000 arrives as -1294967296.
     */
    fun ffi_gc_core_rust_future_complete_u32(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Int

    fun ffi_gc_core_rust_future_poll_i32(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_gc_core_rust_future_cancel_i32(`handle`: Long): Unit

    fun ffi_gc_core_rust_future_free_i32(`handle`: Long): Unit

    fun ffi_gc_core_rust_future_complete_i32(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Int

    fun ffi_gc_core_rust_future_poll_u64(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_gc_core_rust_future_cancel_u64(`handle`: Long): Unit

    fun ffi_gc_core_rust_future_free_u64(`handle`: Long): Unit

    /**
     * u64 shares Long with i64, so values above Long.MAX_VALUE arrive negative.
     */
    fun ffi_gc_core_rust_future_complete_u64(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Long

    fun ffi_gc_core_rust_future_poll_i64(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_gc_core_rust_future_cancel_i64(`handle`: Long): Unit

    fun ffi_gc_core_rust_future_free_i64(`handle`: Long): Unit

    fun ffi_gc_core_rust_future_complete_i64(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Long

    fun ffi_gc_core_rust_future_poll_f32(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_gc_core_rust_future_cancel_f32(`handle`: Long): Unit

    fun ffi_gc_core_rust_future_free_f32(`handle`: Long): Unit

    /**
     * The f32 variant returns a Float, and the f64 variant below returns a Double.
     */
    fun ffi_gc_core_rust_future_complete_f32(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Float

    fun ffi_gc_core_rust_future_poll_f64(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_gc_core_rust_future_cancel_f64(`handle`: Long): Unit

    fun ffi_gc_core_rust_future_free_f64(`handle`: Long): Unit

    fun ffi_gc_core_rust_future_complete_f64(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Double

    fun ffi_gc_core_rust_future_poll_pointer(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_gc_core_rust_future_cancel_pointer(`handle`: Long): Unit

    fun ffi_gc_core_rust_future_free_pointer(`handle`: Long): Unit

    /**
     * The pointer variant returns a native object as a Pointer.
     */
    fun ffi_gc_core_rust_future_complete_pointer(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Pointer

    fun ffi_gc_core_rust_future_poll_rust_buffer(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_gc_core_rust_future_cancel_rust_buffer(`handle`: Long): Unit

    fun ffi_gc_core_rust_future_free_rust_buffer(`handle`: Long): Unit

    /**
     * The returned buffer must eventually be freed, like any other returned RustBuffer.
     */
    fun ffi_gc_core_rust_future_complete_rust_buffer(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun ffi_gc_core_rust_future_poll_void(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_gc_core_rust_future_cancel_void(`handle`: Long): Unit

    fun ffi_gc_core_rust_future_free_void(`handle`: Long): Unit

    /**
     * The void variant returns Unit, so its only output is the status.
     */
    fun ffi_gc_core_rust_future_complete_void(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
}
