/*
 * JNA callback that receives callback data and a completed U32 result struct.
 */
package app.galretro.core

import com.sun.jna.Callback

internal interface UniffiForeignFutureCompleteU32 : Callback {
    fun callback(`callbackData`: Long, `result`: UniffiForeignFutureStructU32.UniffiByValue)
}
