/*
 * Routes cleanup registrations to JNA's cleaner and wraps the handle it returns. Callers then get
 * the same Cleanable type as on the java.lang.ref path.
 */
package app.galretro.core

import com.sun.jna.internal.Cleaner

// UniffiCleaner backed by JNA's own cleaner, for runtimes without java.lang.ref.Cleaner.
internal class UniffiJnaCleaner : UniffiCleaner {
    private val cleaner = Cleaner.getCleaner()

    /**
     * cleanUpTask runs once, either when value becomes phantom-reachable or when clean is called,
     * whichever happens first.
     */
    override fun register(
        value: Any,
        cleanUpTask: Runnable,
    ): UniffiCleaner.Cleanable = UniffiJnaCleanable(cleaner.register(value, cleanUpTask))
}

internal class UniffiJnaCleanable(
    private val cleanable: Cleaner.Cleanable,
) : UniffiCleaner.Cleanable {
    override fun clean() = cleanable.clean()
}
