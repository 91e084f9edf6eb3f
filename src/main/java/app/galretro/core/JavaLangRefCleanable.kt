/*
 * Adapts a java.lang.ref.Cleaner handle to UniffiCleaner.Cleanable by forwarding clean.
 */
package app.galretro.core

import java.lang.ref.Cleaner

internal class JavaLangRefCleanable(
    val cleanable: Cleaner.Cleanable
) : UniffiCleaner.Cleanable {
    override fun clean() = cleanable.clean()
}
