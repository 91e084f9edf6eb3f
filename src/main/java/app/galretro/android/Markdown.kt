/*
 * Splits a chat message into code-block and prose segments, then styles the prose inline.
 * parseMarkdown cuts the source at pairs of triple-backtick fences: fenced content becomes a
 * CodeBlock, and the trimmed text around it goes through parseInline. parseInline walks the text
 * once, left to right, and at each position tries a URL, then a mention, then inline code, then
 * the emphasis markers. If none of them match, it copies one character as plain text. Styled runs
 * are appended as plain styled text, so markers inside them are not parsed again.
 */
package app.galretro.android

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration

/**
 * Tiny markdown-ish renderer for chat messages. Handles:
 *
 *   - ``` fenced code blocks (with optional language tag on the opening fence)
 *   - **bold**, *italic*, _italic_, ~~strike~~, `inline code`
 *   - @mentions of known users and broadcast keywords
 *   - raw http(s):// URLs (auto-linkified)
 *
 * Output is a sequence of [MdSegment] values: code blocks keep their raw text,
 * prose becomes an AnnotatedString. Link ranges are tagged with a "url"
 * string annotation.
 */

const val URL_TAG = "url"

fun parseMarkdown(
    source: String,
    codeBg: Color,
    mentionNames: Set<String> = emptySet(),
    mentionColor: Color = GcColors.Accent,
    linkColor: Color = GcColors.AccentSoft,
): List<MdSegment> {
    val segments = mutableListOf<MdSegment>()
    var rest = source
    while (true) {
        val open = rest.indexOf("```")
        if (open < 0) break
        // The search for the closing fence starts after the opening one. With no closing fence the
        // loop stops, and the rest, including the lone fence, is shown as prose.
        val close = rest.indexOf("```", open + 3)
        if (close < 0) break
        val before = rest.substring(0, open)
        if (before.isNotBlank()) segments += MdSegment.Text(
            parseInline(before.trim(), codeBg, mentionNames, mentionColor, linkColor)
        )
        val inside = rest.substring(open + 3, close)
        val newlineIdx = inside.indexOf('\n')
        // The first line counts as a language tag only if it is 1 to 24 characters long with no
        // space. For example, "```kotlin\nval x```" gives lang "kotlin" and body "val x". For
        // "```\nx```" the newline index is 0, so lang is null and trim removes the leading
        // newline.
        val (lang, body) = if (newlineIdx in 1..24 && !inside.substring(0, newlineIdx).contains(' ')) {
            // A tag line of tabs only trims to empty and becomes null, but the line is still
            // dropped from the body.
            inside.substring(0, newlineIdx).trim().takeIf { it.isNotEmpty() } to inside.substring(newlineIdx + 1)
        } else {
            null to inside
        }
        segments += MdSegment.CodeBlock(body.trim(), lang)
        rest = rest.substring(close + 3)
    }
    if (rest.isNotBlank()) {
        segments += MdSegment.Text(
            parseInline(rest.trim(), codeBg, mentionNames, mentionColor, linkColor)
        )
    }
    // A blank source still yields one Text segment holding the raw input, so callers never get an
    // empty list.
    if (segments.isEmpty()) segments += MdSegment.Text(AnnotatedString(source))
    return segments
}

fun parseInline(
    text: String,
    codeBg: Color,
    mentionNames: Set<String> = emptySet(),
    mentionColor: Color = GcColors.Accent,
    linkColor: Color = GcColors.AccentSoft,
): AnnotatedString = buildAnnotatedString {
    val markers = listOf(
        Marker("**", SpanStyle(fontWeight = FontWeight.Bold)),
        Marker("~~", SpanStyle(textDecoration = TextDecoration.LineThrough)),
        Marker("*",  SpanStyle(fontStyle = FontStyle.Italic)),
        Marker("_",  SpanStyle(fontStyle = FontStyle.Italic)),
    )
    var i = 0
    while (i < text.length) {
        // URL: http:// or https://
        if (text.startsWith("http://", i) || text.startsWith("https://", i)) {
            val end = (i until text.length).firstOrNull { text[it].isWhitespace() } ?: text.length
            var trimmed = end
            while (trimmed > i && text[trimmed - 1] in ".,;:!?)") trimmed--
            val url = text.substring(i, trimmed)
            // The annotation spans exactly the appended URL, so a tap lookup by URL_TAG returns
            // this string.
            pushStringAnnotation(URL_TAG, url)
            append(AnnotatedString(url, SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline)))
            pop()
            i = trimmed
            continue
        }
        // @mention: match when followed by a known username or broadcast keyword
        if (text[i] == '@' && (i == 0 || text[i - 1].isWhitespace())) {
            val nameEnd = ((i + 1) until text.length).firstOrNull { j ->
                !(text[j].isLetterOrDigit() || text[j] == '_' || text[j] == '-')
            } ?: text.length
            val candidate = text.substring(i + 1, nameEnd)
            if (candidate.isNotEmpty() &&
                (mentionNames.contains(candidate.lowercase()) || candidate.lowercase() in setOf("all", "everyone"))) {
                val raw = text.substring(i, nameEnd)
                append(AnnotatedString(raw, SpanStyle(
                    color = mentionColor,
                    fontWeight = FontWeight.Bold,
                    background = mentionColor.copy(alpha = 0.15f),
                )))
                i = nameEnd
                continue
            }
        }
        // Inline code: `...`
        if (text.startsWith("`", i)) {
            val end = text.indexOf('`', i + 1)
            // indexOf returns -1 when there is no closing backtick, so a lone backtick falls
            // through to plain text. "``" gives an empty code span.
            if (end > i) {
                append(AnnotatedString(text.substring(i + 1, end), SpanStyle(
                    fontFamily = FontFamily.Monospace,
                    background = codeBg,
                )))
                i = end + 1
                continue
            }
        }
        // Bold / strike / italic
        val m = markers.firstOrNull { tok ->
            text.startsWith(tok.token, i) &&
            text.indexOf(tok.token, i + tok.token.length) > i &&
            // Don't treat a marker as opening if the very next char is whitespace
            (i + tok.token.length).let { it < text.length && !text[it].isWhitespace() }
        }
        // "**" is listed before "*" so that bold is not read as italic. A marker needs a later
        // closing copy and a non-space character after it. For "**a**" the closing copy is at
        // index 3, giving a bold "a".
        if (m != null) {
            val end = text.indexOf(m.token, i + m.token.length)
            append(AnnotatedString(text.substring(i + m.token.length, end), m.style))
            i = end + m.token.length
            continue
        }
        // Nothing else matched, so one character is copied unstyled.
        append(text[i])
        i++
    }
}
