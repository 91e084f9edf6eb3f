package app.galretro.core

import com.sun.jna.Pointer

/**
 * An EventListener held by the native side and reached through its pointer; lifting a listener
 * that comes back from the engine gives one of these.
 */
open class EventListenerImpl(protected val pointer: Pointer) : Disposable, AutoCloseable, EventListener {
    protected val cleanable: UniffiCleaner.Cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))

    override fun destroy() = cleanable.clean()

    override fun close() = destroy()

    override fun `onEvent`(`event`: CoreEvent) =
        uniffiRustCall() { _status ->
            UniffiLib.INSTANCE.uniffi_gc_core_fn_method_eventlistener_on_event(
                uniffiRustCall() { UniffiLib.INSTANCE.uniffi_gc_core_fn_clone_eventlistener(pointer, it) },
                FfiConverterTypeCoreEvent.lower(`event`), _status)
        }

    // Captures the pointer only, so the cleanable never keeps this object reachable.
    private class UniffiCleanAction(private val pointer: Pointer) : Runnable {
        override fun run() {
            uniffiRustCall() { status -> UniffiLib.INSTANCE.uniffi_gc_core_fn_free_eventlistener(pointer, status) }
        }
    }
}
