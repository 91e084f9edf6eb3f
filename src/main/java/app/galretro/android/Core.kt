package app.galretro.android

import app.galretro.core.CoreEvent
import app.galretro.core.EventListener
import app.galretro.core.GcClient

/**
 * The single shared engine instance for the whole process.
 *
 * [Core.client]'s listener is a stable dispatcher that forwards every event to [onEvent]
 * whenever it is set; events arriving while it is unset are dropped.
 */
object Core {
    /**
     * Volatile so a handler set on one thread is visible to the listener on another.
     */
    @Volatile
    var onEvent: ((CoreEvent) -> Unit)? = null

    val client: GcClient by lazy {
        GcClient(object : EventListener {
            override fun onEvent(event: CoreEvent) {
                // Read on every event, so reassigning onEvent takes effect without rebuilding the
                // client.
                onEvent?.invoke(event)
            }
        })
    }
}
