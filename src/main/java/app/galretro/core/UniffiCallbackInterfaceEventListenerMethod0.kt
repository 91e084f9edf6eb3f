package app.galretro.core

import com.sun.jna.Callback
import com.sun.jna.Pointer

// A JNA Callback invoked from Rust for the first method of the event listener callback interface.
internal interface UniffiCallbackInterfaceEventListenerMethod0 : Callback {
    /**
     * The result goes out through uniffiOutReturn and errors through uniffiCallStatus; nothing is
     * returned.
     */
    public fun callback(
        `uniffiHandle`: Long,
        `event`: RustBuffer.ByValue,
        `uniffiOutReturn`: Pointer,
        uniffiCallStatus: UniffiRustCallStatus,
    )
}
