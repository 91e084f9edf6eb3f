/*
 * Rendered message pieces: styled prose, or raw code with optional language tag.
 */
package app.galretro.android

import androidx.compose.ui.text.AnnotatedString

sealed class MdSegment {
    data class Text(val text: AnnotatedString) : MdSegment()
    data class CodeBlock(val code: String, val language: String?) : MdSegment()
}
