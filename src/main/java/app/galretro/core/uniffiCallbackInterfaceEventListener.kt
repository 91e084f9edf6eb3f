/*
 * Lets Rust call Kotlin event listeners through a two-entry vtable. onEvent looks up the listener
 * by its handle, lifts the event buffer into a CoreEvent and calls the listener. uniffiFree
 * removes the handle from the shared map. The Rust side gets these callbacks only after register
 * passes the vtable to it.
 */
package app.galretro.core

import com.sun.jna.Pointer

object uniffiCallbackInterfaceEventListener {
    internal object onEvent: UniffiCallbackInterfaceEventListenerMethod0 {
        override fun callback(
            uniffiHandle: Long,
            `event`: RustBuffer.ByValue,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            // The handle must still be in the map at this point, because uniffiFree removes it
            // once Rust releases the listener.
            val uniffiObj = FfiConverterTypeEventListener.handleMap.get(uniffiHandle)
            val makeCall = {
                uniffiObj.onEvent(
                    FfiConverterTypeCoreEvent.lift(`event`),
                )
            }
            val writeReturn = { _: Unit -> Unit }
            // An exception is reported to the Rust side as an unexpected error.
            uniffiTraitInterfaceCall(uniffiCallStatus, makeCall, writeReturn)
        }
    }

    internal object uniffiFree: UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            FfiConverterTypeEventListener.handleMap.remove(handle)
        }
    }

    internal var vtable = UniffiVTableCallbackInterfaceEventListener.UniffiByValue(
        onEvent,
        uniffiFree,
    )

    // Registers the foreign callback with the Rust side.
    internal fun register(lib: UniffiLib) {
        lib.uniffi_gc_core_fn_init_callback_vtable_eventlistener(vtable)
    }
}
