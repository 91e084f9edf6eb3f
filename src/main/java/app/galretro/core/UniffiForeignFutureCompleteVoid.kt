/*
 * JNA callback that receives callback data and a completed void result struct.
 */
package app.galretro.core

import com.sun.jna.Callback

internal interface UniffiForeignFutureCompleteVoid : Callback {
    fun callback(`callbackData`: Long, `result`: UniffiForeignFutureStructVoid.UniffiByValue)
}
