/*
 * JNA struct that lays out the native callback table for an event listener: the event-delivery
 * function first, then the release function.
 */
package app.galretro.core

import com.sun.jna.Structure

@Structure.FieldOrder("onEvent", "uniffiFree")
internal open class UniffiVTableCallbackInterfaceEventListener(
    @JvmField var onEvent: UniffiCallbackInterfaceEventListenerMethod0? = null,
    @JvmField var uniffiFree: UniffiCallbackInterfaceFree? = null,
) : Structure() {
    /**
     * The by-value form lets the table be passed to native code as an inline struct rather than as
     * a pointer.
     */
    class UniffiByValue(
        onEvent: UniffiCallbackInterfaceEventListenerMethod0? = null,
        uniffiFree: UniffiCallbackInterfaceFree? = null,
    ) : UniffiVTableCallbackInterfaceEventListener(onEvent, uniffiFree), Structure.ByValue

    internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceEventListener) {
        onEvent = other.onEvent
        uniffiFree = other.uniffiFree
    }

}
