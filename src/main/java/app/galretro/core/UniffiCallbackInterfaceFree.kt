package app.galretro.core

import com.sun.jna.Callback

// A JNA Callback to called from Rust when the Rust `Arc` that backs this object is dropped.
internal interface UniffiCallbackInterfaceFree : Callback {
    /**
     * Receives the handle of the object whose backing Rust Arc was dropped.
     */
    @Throws(InternalException::class)
    public fun callback(
        `handle`: Long,
    )
}
