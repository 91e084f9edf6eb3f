package app.galretro.core

import com.sun.jna.Callback

// Frees the foreign future identified by handle.
interface UniffiForeignFutureFree : Callback {
    fun callback(`handle`: Long)
}
