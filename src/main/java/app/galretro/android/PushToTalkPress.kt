package app.galretro.android

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset

/**
 * Drives [onPress] for the full duration of a hold: `true` on touch-down,
 * `false` on release or cancel.
 */
internal suspend fun PressGestureScope.pressToTalk(onPress: (Boolean) -> Unit, offset: Offset) {
    onPress(true)
    try {
        awaitRelease()
    } finally {
        // Runs in finally, so a cancelled gesture still reports false and the hold never sticks.
        onPress(false)
    }
}
