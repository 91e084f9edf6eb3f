/*
 * JNA callback that receives callback data and a completed I8 result struct.
 */
package app.galretro.core

import com.sun.jna.Callback

internal interface UniffiForeignFutureCompleteI8 : Callback {
    fun callback(`callbackData`: Long, `result`: UniffiForeignFutureStructI8.UniffiByValue)
}
