/*
 * JNA callback that receives the caller's data value and a poll result byte.
 */
package app.galretro.core

import com.sun.jna.Callback

internal fun interface UniffiRustFutureContinuationCallback : Callback {
    fun callback(
        `data`: Long,
        `pollResult`: Byte,
    )
}
