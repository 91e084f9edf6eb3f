package app.galretro.core

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

// Map handles to objects
//
// This is used to pass an opaque 64-bit handle representing a foreign object to the Rust code.
internal class UniffiHandleMap<T : Any> {
    private val map = ConcurrentHashMap<Long, T>()
    private val counter = AtomicLong(0)

    val size: Int
        get() = map.size

    fun insert(obj: T): Long {
        // Handles start at 0 and rise by one per insert. getAndAdd keeps them unique across
        // threads, and a removed handle is not handed out again unless the counter wraps.
        val handle = counter.getAndAdd(1)
        map[handle] = obj
        return handle
    }

    /**
     * An unknown or already removed handle throws rather than yielding null.
     */
    fun get(handle: Long): T = map[handle] ?: throw InternalException("UniffiHandleMap.get: Invalid handle")

    /**
     * Removing the same handle twice throws on the second call.
     */
    fun remove(handle: Long): T = map.remove(handle) ?: throw InternalException("UniffiHandleMap: Invalid handle")
}
