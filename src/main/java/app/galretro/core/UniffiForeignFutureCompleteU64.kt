/*
 * JNA callback that receives callback data and a completed U64 result struct.
 */
package app.galretro.core

import com.sun.jna.Callback

internal interface UniffiForeignFutureCompleteU64 : Callback {
    fun callback(`callbackData`: Long, `result`: UniffiForeignFutureStructU64.UniffiByValue)
}
