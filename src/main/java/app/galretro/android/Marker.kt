/*
 * Pairs an inline delimiter with the style applied to enclosed text.
 */
package app.galretro.android

import androidx.compose.ui.text.SpanStyle

internal data class Marker(val token: String, val style: SpanStyle)
