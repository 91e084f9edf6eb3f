/*
 * Wraps a native Rust client object, reached through a JNA Pointer, behind the GcClientInterface
 * methods for connecting, messages, reactions, history, uploads and voice. Each interface method
 * runs through callWithPointer: it raises a shared atomic call counter so the native object cannot
 * be freed mid-call, clones the handle, lowers every Kotlin argument with an FfiConverter and
 * passes them with the clone to a native function, then lifts any result back the same way. The
 * counter starts at 1, and destroy or close drop that initial count once. Whichever decrement
 * reaches zero runs the registered cleanup that frees the native object, and later calls throw
 * IllegalStateException.
 */
package app.galretro.core

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Implementing AutoCloseable lets callers scope a client with Kotlin's use or Java's
 * try-with-resources, which end in close and so in destroy.
 */
@Suppress("NAME_SHADOWING")
open class GcClient : Disposable, AutoCloseable, GcClientInterface
{
    // Registers a UniffiCleanAction that holds only the pointer, not this instance, so
    // cleanable.clean() can free the native object through that action.
    constructor(pointer: Pointer) {
        this.pointer = pointer
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    /**
     * Creates an object with no connected Rust object. Any attempt to actually use
     * an object constructed this way will fail.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noPointer: NoPointer) {
        // With a null pointer the clean action does nothing, and any method call fails in
        // uniffiClonePointer, where pointer!! throws NullPointerException; callWithPointer's
        // finally still gives back the count it took.
        this.pointer = null
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(null))
    }

    // Lowers the listener, builds the native client from it, and hands the resulting handle to the
    // Pointer constructor, which registers its cleanup.
    constructor(`listener`: EventListener) :
        this(
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_gc_core_fn_constructor_gcclient_new(FfiConverterTypeEventListener.lower(`listener`),_status)
})

    // Null only for instances made with NoPointer; native methods never receive this handle
    // directly, only clones made from it.
    protected val pointer: Pointer?
    protected val cleanable: UniffiCleaner.Cleanable

    // Makes destroy release the initial count at most once, however many times destroy or close
    // are called.
    private val wasDestroyed = AtomicBoolean(false)
    // Starts at 1 for the object's own reference, and each callWithPointer in flight adds one.
    // Zero means cleanup has run, and callWithPointer then refuses new calls.
    private val callCounter = AtomicLong(1)

    // Example: the counter is 1 and a call in progress raises it to 2; destroy drops it to 1 and
    // does not clean; when that call ends, its finally block takes the counter to 0 and runs the
    // cleanup instead.
    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    // Repeated or concurrent calls already do nothing after the first because destroy checks
    // wasDestroyed.
    @Synchronized
    override fun close() {
        this.destroy()
    }

    // Takes one count before cloning the handle and releases it in finally, so the count is given
    // back even if the clone or block throws, and a failed call cannot hold off cleanup.
    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            // Reads the counter fresh on each retry; if compareAndSet loses a race with another
            // call or with destroy, the checks below run again on the new value.
            val c = this.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // At Long.MAX_VALUE, c + 1 would wrap to a negative count and break the zero test that
            // triggers cleanup.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            // Runs only after the count is raised, so the stored pointer stays alive while it is
            // cloned and used.
            return block(this.uniffiClonePointer())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // If destroy ran while this call was in flight, this decrement reaches zero and
                // frees the native object.
                cleanable.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val pointer: Pointer?) : Runnable {
        /**
         * Does nothing for a null pointer; otherwise passes the pointer to the native free
         * function.
         */
        override fun run() {
            pointer?.let { ptr ->
                uniffiRustCall() { status ->
                    UniffiLib.INSTANCE.uniffi_gc_core_fn_free_gcclient(ptr, status)
                }
            }
        }
    }

    // Returns a new handle from the native clone function; callWithPointer passes this clone, not
    // the stored pointer, to each native method.
    fun uniffiClonePointer(): Pointer {
        return uniffiRustCall() { status ->
            UniffiLib.INSTANCE.uniffi_gc_core_fn_clone_gcclient(pointer!!, status)
        }
    }

    
    // Unlike fetch, upload and uploadAvatar, this method goes through uniffiRustCall and carries
    // no @Throws(CoreException).
    override fun `addReaction`(`messageId`: kotlin.Long, `emoji`: kotlin.String) = 
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_gc_core_fn_method_gcclient_add_reaction(
        it,
        FfiConverterLong.lower(`messageId`),FfiConverterString.lower(`emoji`),_status)
}
        }
    
    

    
    // Lowers three strings in the order server, username, password; nothing is lifted from the
    // native result.
    override fun `connect`(`server`: kotlin.String, `username`: kotlin.String, `password`: kotlin.String) = 
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_gc_core_fn_method_gcclient_connect(
        it,
        FfiConverterString.lower(`server`),FfiConverterString.lower(`username`),FfiConverterString.lower(`password`),_status)
}
        }
    
    

    
    // Takes the same shape as connect, with a single token string in place of username and
    // password.
    override fun `connectWithToken`(`server`: kotlin.String, `token`: kotlin.String) = 
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_gc_core_fn_method_gcclient_connect_with_token(
        it,
        FfiConverterString.lower(`server`),FfiConverterString.lower(`token`),_status)
}
        }
    
    

    
    override fun `deleteMessage`(`messageId`: kotlin.Long) = 
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_gc_core_fn_method_gcclient_delete_message(
        it,
        FfiConverterLong.lower(`messageId`),_status)
}
        }
    
    

    
    override fun `disconnect`() = 
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_gc_core_fn_method_gcclient_disconnect(
        it,_status)
}
        }
    
    

    
    override fun `editMessage`(`messageId`: kotlin.Long, `newContent`: kotlin.String) = 
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_gc_core_fn_method_gcclient_edit_message(
        it,
        FfiConverterLong.lower(`messageId`),FfiConverterString.lower(`newContent`),_status)
}
        }
    
    

    // Goes through uniffiRustCallWithError with CoreException, and the @Throws annotation lets
    // Java callers catch it as a checked exception. The bytes are lifted by FfiConverterByteArray
    // in let, after callWithPointer has released its count.
    @Throws(CoreException::class)
    
    override fun `fetch`(`url`: kotlin.String): kotlin.ByteArray = 
        callWithPointer {
    uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.INSTANCE.uniffi_gc_core_fn_method_gcclient_fetch(
        it,
        FfiConverterString.lower(`url`),_status)
}
        }.let {
            FfiConverterByteArray.lift(it)
        }
    
    

    
    override fun `logout`() = 
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_gc_core_fn_method_gcclient_logout(
        it,_status)
}
        }
    
    

    
    override fun `markRead`(`channelId`: kotlin.Long) = 
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_gc_core_fn_method_gcclient_mark_read(
        it,
        FfiConverterLong.lower(`channelId`),_status)
}
        }
    
    

    
    // displayName may be null and is lowered with FfiConverterOptionalString, while the three
    // required strings use FfiConverterString.
    override fun `register`(`server`: kotlin.String, `username`: kotlin.String, `password`: kotlin.String, `displayName`: kotlin.String?) = 
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_gc_core_fn_method_gcclient_register(
        it,
        FfiConverterString.lower(`server`),FfiConverterString.lower(`username`),FfiConverterString.lower(`password`),FfiConverterOptionalString.lower(`displayName`),_status)
}
        }
    
    

    
    override fun `removeReaction`(`messageId`: kotlin.Long, `emoji`: kotlin.String) = 
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_gc_core_fn_method_gcclient_remove_reaction(
        it,
        FfiConverterLong.lower(`messageId`),FfiConverterString.lower(`emoji`),_status)
}
        }
    
    

    
    // channelId is required; beforeId may be null and is lowered as an optional Long.
    override fun `requestHistory`(`channelId`: kotlin.Long, `beforeId`: kotlin.Long?) = 
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_gc_core_fn_method_gcclient_request_history(
        it,
        FfiConverterLong.lower(`channelId`),FfiConverterOptionalLong.lower(`beforeId`),_status)
}
        }
    
    

    
    // Same as requestHistory but keyed by the other user's id instead of a channel id.
    override fun `requestPrivateHistory`(`otherUserId`: kotlin.Long, `beforeId`: kotlin.Long?) = 
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_gc_core_fn_method_gcclient_request_private_history(
        it,
        FfiConverterLong.lower(`otherUserId`),FfiConverterOptionalLong.lower(`beforeId`),_status)
}
        }
    
    

    
    // Lowers seven arguments in declaration order: the ids and both parent strings are optional,
    // content is required, and attachments is lowered as a sequence of AttachmentInfo, the type
    // upload returns.
    override fun `sendMessage`(`channelId`: kotlin.Long?, `recipientId`: kotlin.Long?, `content`: kotlin.String, `parentId`: kotlin.Long?, `parentAuthor`: kotlin.String?, `parentContent`: kotlin.String?, `attachments`: List<AttachmentInfo>) = 
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_gc_core_fn_method_gcclient_send_message(
        it,
        FfiConverterOptionalLong.lower(`channelId`),FfiConverterOptionalLong.lower(`recipientId`),FfiConverterString.lower(`content`),FfiConverterOptionalLong.lower(`parentId`),FfiConverterOptionalString.lower(`parentAuthor`),FfiConverterOptionalString.lower(`parentContent`),FfiConverterSequenceTypeAttachmentInfo.lower(`attachments`),_status)
}
        }
    
    

    
    // Takes and lowers exactly the same arguments as sendMessage, but calls a separate native
    // entry point.
    override fun `sendMessageInner`(`channelId`: kotlin.Long?, `recipientId`: kotlin.Long?, `content`: kotlin.String, `parentId`: kotlin.Long?, `parentAuthor`: kotlin.String?, `parentContent`: kotlin.String?, `attachments`: List<AttachmentInfo>) = 
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_gc_core_fn_method_gcclient_send_message_inner(
        it,
        FfiConverterOptionalLong.lower(`channelId`),FfiConverterOptionalLong.lower(`recipientId`),FfiConverterString.lower(`content`),FfiConverterOptionalLong.lower(`parentId`),FfiConverterOptionalString.lower(`parentAuthor`),FfiConverterOptionalString.lower(`parentContent`),FfiConverterSequenceTypeAttachmentInfo.lower(`attachments`),_status)
}
        }
    
    

    
    // Channel form of the typing signal; sendTypingDm below sends the same Boolean for a recipient
    // id instead.
    override fun `sendTyping`(`channelId`: kotlin.Long, `isTyping`: kotlin.Boolean) = 
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_gc_core_fn_method_gcclient_send_typing(
        it,
        FfiConverterLong.lower(`channelId`),FfiConverterBoolean.lower(`isTyping`),_status)
}
        }
    
    

    
    override fun `sendTypingDm`(`recipientId`: kotlin.Long, `isTyping`: kotlin.Boolean) = 
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_gc_core_fn_method_gcclient_send_typing_dm(
        it,
        FfiConverterLong.lower(`recipientId`),FfiConverterBoolean.lower(`isTyping`),_status)
}
        }
    
    

    
    override fun `setDisplayName`(`displayName`: kotlin.String) = 
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_gc_core_fn_method_gcclient_set_display_name(
        it,
        FfiConverterString.lower(`displayName`),_status)
}
        }
    
    

    
    // color is passed as a plain string, with no format check in this class.
    override fun `setIdentityColor`(`color`: kotlin.String) = 
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_gc_core_fn_method_gcclient_set_identity_color(
        it,
        FfiConverterString.lower(`color`),_status)
}
        }
    
    

    // Sends the file name, MIME type and raw bytes, and may throw CoreException. The native result
    // is lifted into an AttachmentInfo after the call count is released.
    @Throws(CoreException::class)
    
    override fun `upload`(`filename`: kotlin.String, `mime`: kotlin.String, `data`: kotlin.ByteArray): AttachmentInfo = 
        callWithPointer {
    uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.INSTANCE.uniffi_gc_core_fn_method_gcclient_upload(
        it,
        FfiConverterString.lower(`filename`),FfiConverterString.lower(`mime`),FfiConverterByteArray.lower(`data`),_status)
}
        }.let {
            FfiConverterTypeAttachmentInfo.lift(it)
        }
    
    

    // Uses the same arguments and CoreException path as upload, but lifts nothing from the native
    // result.
    @Throws(CoreException::class)
    
    override fun `uploadAvatar`(`filename`: kotlin.String, `mime`: kotlin.String, `data`: kotlin.ByteArray) = 
        callWithPointer {
    uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.INSTANCE.uniffi_gc_core_fn_method_gcclient_upload_avatar(
        it,
        FfiConverterString.lower(`filename`),FfiConverterString.lower(`mime`),FfiConverterByteArray.lower(`data`),_status)
}
        }
    
    

    
    // Lifts the native result through FfiConverterBoolean; this class caches no voice state.
    override fun `voiceIsActive`(): kotlin.Boolean = 
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_gc_core_fn_method_gcclient_voice_is_active(
        it,_status)
}
        }.let {
            FfiConverterBoolean.lift(it)
        }
    
    

    
    override fun `voiceJoin`(`channelId`: kotlin.Long) = 
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_gc_core_fn_method_gcclient_voice_join(
        it,
        FfiConverterLong.lower(`channelId`),_status)
}
        }
    
    

    
    override fun `voiceLeave`() = 
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_gc_core_fn_method_gcclient_voice_leave(
        it,_status)
}
        }
    
    

    
    // Each call returns a freshly lifted List of Short; voicePushCapture is the counterpart that
    // lowers such a list.
    override fun `voicePullPlayback`(): List<kotlin.Short> = 
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_gc_core_fn_method_gcclient_voice_pull_playback(
        it,_status)
}
        }.let {
            FfiConverterSequenceShort.lift(it)
        }
    
    

    
    override fun `voicePushCapture`(`pcm`: List<kotlin.Short>) = 
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_gc_core_fn_method_gcclient_voice_push_capture(
        it,
        FfiConverterSequenceShort.lower(`pcm`),_status)
}
        }
    
    

    
    override fun `voiceSelfTransmitting`(): kotlin.Boolean = 
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_gc_core_fn_method_gcclient_voice_self_transmitting(
        it,_status)
}
        }.let {
            FfiConverterBoolean.lift(it)
        }
    
    

    
    // Each voice setter here lowers its arguments and keeps no copy in this class, so the native
    // side holds the only state.
    override fun `voiceSetDeafened`(`deafened`: kotlin.Boolean) = 
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_gc_core_fn_method_gcclient_voice_set_deafened(
        it,
        FfiConverterBoolean.lower(`deafened`),_status)
}
        }
    
    

    
    override fun `voiceSetMuted`(`muted`: kotlin.Boolean) = 
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_gc_core_fn_method_gcclient_voice_set_muted(
        it,
        FfiConverterBoolean.lower(`muted`),_status)
}
        }
    
    

    
    override fun `voiceSetPttActive`(`active`: kotlin.Boolean) = 
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_gc_core_fn_method_gcclient_voice_set_ptt_active(
        it,
        FfiConverterBoolean.lower(`active`),_status)
}
        }
    
    

    
    override fun `voiceSetPttEnabled`(`enabled`: kotlin.Boolean) = 
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_gc_core_fn_method_gcclient_voice_set_ptt_enabled(
        it,
        FfiConverterBoolean.lower(`enabled`),_status)
}
        }
    
    

    
    override fun `voiceSetUserMuted`(`userId`: kotlin.Long, `muted`: kotlin.Boolean) = 
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_gc_core_fn_method_gcclient_voice_set_user_muted(
        it,
        FfiConverterLong.lower(`userId`),FfiConverterBoolean.lower(`muted`),_status)
}
        }
    
    

    
    // volume is lowered as a Float with no range check in this class.
    override fun `voiceSetUserVolume`(`userId`: kotlin.Long, `volume`: kotlin.Float) = 
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_gc_core_fn_method_gcclient_voice_set_user_volume(
        it,
        FfiConverterLong.lower(`userId`),FfiConverterFloat.lower(`volume`),_status)
}
        }
    
    

    
    // sensitivity is lowered as an Int and passed on as is, with no range applied in this class.
    override fun `voiceSetVadSensitivity`(`sensitivity`: kotlin.Int) = 
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_gc_core_fn_method_gcclient_voice_set_vad_sensitivity(
        it,
        FfiConverterInt.lower(`sensitivity`),_status)
}
        }
    
    

    
    // The list of user ids is lifted from the native sequence in let, after callWithPointer has
    // released its count.
    override fun `voiceSpeaking`(): List<kotlin.Long> = 
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_gc_core_fn_method_gcclient_voice_speaking(
        it,_status)
}
        }.let {
            FfiConverterSequenceLong.lift(it)
        }
    
    

    
    
    // Empty; it gives GcClient.Companion as a target for extension functions.
    companion object
    

}
