/*
 * Gives a callback that clears AppState's pending reply target.
 */
package app.galretro.android

val AppState.clearReplyTo: () -> Unit
    get() = {
        replyTo = null
    }
