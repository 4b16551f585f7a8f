package com.cymevio.android.util

/**
 * Pure logic for text wrapping given a pixel limit and a caller-provided
 * paragraph measurer, so the wrapping and substring logic can be tested
 * with a fake measurer.
 */
object LineWrapMeasurer {

    /**
     * Produces a list of display lines for [text] at [maxWidthPx], delegating
     * per-paragraph wrapping to [measureParagraph]. Paragraph boundaries are
     * kept; empty paragraphs become empty lines.
     *
     * [measureParagraph] receives a single paragraph (never containing '\n')
     * plus the fixed [maxWidthPx] and returns its wrapped segments; an empty
     * result keeps the paragraph as a single line.
     */
    fun wrap(
        text: String,
        maxWidthPx: Int,
        measureParagraph: (paragraph: String, maxWidthPx: Int) -> List<String>
    ): List<String> {
        // Empty text still produces one empty line.
        if (text.isEmpty()) return listOf("")
        // A non-positive width skips wrapping and returns the text whole, newlines included.
        if (maxWidthPx <= 0) return listOf(text)
        val result = mutableListOf<String>()
        // Trailing empty pieces are kept, so "a\n" gives "a" and "".
        for (paragraph in text.split('\n')) {
            if (paragraph.isEmpty()) {
                result.add("")
                continue
            }
            val segments = measureParagraph(paragraph, maxWidthPx)
            result.addAll(segments.ifEmpty { listOf(paragraph) })
        }
        return result
    }

    /**
     * Like [String.substring] but clamps the indices and nudges [startIndex]/[endIndex]
     * off of a split surrogate pair rather than throwing.
     */
    fun safeSubstring(text: String, startIndex: Int, endIndex: Int): String {
        val len = text.length
        var s = startIndex.coerceIn(0, len)
        var e = endIndex.coerceIn(0, len)
        if (s >= e) return ""
        // A start on a low surrogate moves back to include its high half.
        if (s in 1 until len && text[s].isLowSurrogate()) s--
        if (e in 1..len && text[e - 1].isHighSurrogate()) e = if (e < len) e + 1 else e - 1
        // The nudges can cross on a one-character range.
        if (s >= e) return ""
        return text.substring(s, e)
    }
}
