/*
 * Turns a tap position into a character offset using the last stored text layout, then opens the
 * URL of the first URL_TAG annotation at that offset.
 */
package app.galretro.android

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.TextLayoutResult

class LinkClickHandler(
    private val layout: MutableState<TextLayoutResult?>,
    private val seg: MdSegment.Text,
    private val onOpenUrl: (String) -> Unit,
) : (Offset) -> Unit {
    /**
     * Taps before the first text layout are ignored.
     */
    override fun invoke(offset: Offset) {
        val result = layout.value ?: return
        val pos = result.getOffsetForPosition(offset)
        // The collapsed range pos..pos asks only for annotations at that character; taps on plain
        // text find none and do nothing.
        seg.text
            .getStringAnnotations(URL_TAG, pos, pos)
            .firstOrNull()
            ?.let { onOpenUrl(it.item) }
    }
}
