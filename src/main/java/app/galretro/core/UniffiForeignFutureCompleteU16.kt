/*
 * JNA callback that receives callback data and a completed U16 result struct.
 */
package app.galretro.core

import com.sun.jna.Callback

internal interface UniffiForeignFutureCompleteU16 : Callback {
    fun callback(`callbackData`: Long, `result`: UniffiForeignFutureStructU16.UniffiByValue)
}
