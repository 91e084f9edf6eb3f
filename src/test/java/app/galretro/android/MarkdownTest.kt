/*
 * Checks parseMarkdown through three helpers that turn its output into values a test can compare.
 * outline turns every segment into a string. inline expects exactly one text segment and returns
 * its AnnotatedString. styled pairs the text under each span with that span's SpanStyle. Each test
 * gives a literal source and compares the plain text, the spans or the URL annotations, so a
 * change in how fences or markers are handled shows up as a string mismatch.
 */
package app.galretro.android

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import org.junit.Assert.assertEquals
import org.junit.Test

/** parseMarkdown's rules: fences, inline markers, links and mentions. */
class MarkdownTest {
    /**
     * Lets an assertion find a style by the text it covers; if two spans cover equal text,
     * single() in a test throws.
     */
    private fun styled(text: AnnotatedString) = text.spanStyles.map { text.substring(it.start, it.end) to it.item }

    /**
     * single() and the cast fail the test if the source yields more than one segment or a code
     * block; names is what lets mentions be recognised.
     */
    private fun inline(source: String, names: Set<String> = emptySet()) =
        (parseMarkdown(source, Color.Black, names).single() as MdSegment.Text).text

    private fun outline(source: String) = parseMarkdown(source, Color.Black).map {
        when (it) {
            is MdSegment.Text -> it.text.text
            is MdSegment.CodeBlock -> "code(${it.language}): ${it.code}"
        }
    }

    @Test fun fencesSplitProseAndCodeAndReadTheLanguageTag() {
        assertEquals(
            listOf("before", "code(kotlin): val x = 1", "after"),
            outline("before\n```kotlin\nval x = 1\n```\nafter"),
        )
        // A first line with a space is code, not a language tag.
        assertEquals(listOf("code(null): a b\nc"), outline("```a b\nc```"))
    }

    /**
     * Expects both the asterisk and the underscore forms to italicise, while an asterisk with
     * spaces on both sides stays literal.
     */
    @Test fun inlineMarkersBecomeStylesAndLoneMarkersStay() {
        val text = inline("**b** *i* _u_ ~~s~~ `c` a * b")
        assertEquals("b i u s c a * b", text.text)
        val spans = styled(text)
        assertEquals(FontWeight.Bold, spans.single { it.first == "b" }.second.fontWeight)
        assertEquals(FontStyle.Italic, spans.single { it.first == "i" }.second.fontStyle)
        assertEquals(FontStyle.Italic, spans.single { it.first == "u" }.second.fontStyle)
        assertEquals(TextDecoration.LineThrough, spans.single { it.first == "s" }.second.textDecoration)
        assertEquals(FontFamily.Monospace, spans.single { it.first == "c" }.second.fontFamily)
    }

    @Test fun linksAreTaggedAndOnlyKnownMentionsHighlighted() {
        // Expects no span for mail@bob, which follows a letter, or for @carol, which is not in
        // names, but a span for @all even though it is not in the set.
        val text = inline("go https://x.y/z now @bob @all @carol mail@bob", setOf("bob"))
        val links = text.getStringAnnotations(URL_TAG, 0, text.length)
        assertEquals(listOf("https://x.y/z"), links.map { it.item })
        assertEquals("https://x.y/z", text.substring(links[0].start, links[0].end))
        assertEquals(listOf("https://x.y/z", "@bob", "@all"), styled(text).map { it.first })
    }
}
