/*
 * Stores the given image source string into the receiver's nullable state.
 */
package app.galretro.android

import androidx.compose.runtime.MutableState

val setViewingImage: MutableState<String?>.(String) -> Unit =
    { src -> value = src }
