/*
 * Each instance creates its own java.lang.ref.Cleaner, with its own thread; registrations come
 * back wrapped as JavaLangRefCleanable.
 */
package app.galretro.core

import java.lang.ref.Cleaner

// UniffiCleaner backed by java.lang.ref.Cleaner.
internal class JavaLangRefCleaner : UniffiCleaner {
    val cleaner = Cleaner.create()

    override fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable =
        JavaLangRefCleanable(cleaner.register(value, cleanUpTask))
}
