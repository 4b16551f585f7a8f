package com.cymevio.android.presentation.components

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Visual transformation for instance-code fields that inserts [separator]
 * after every 3rd character of the typed code.
 *
 * The separator is only rendered between groups when more characters follow
 * it, so a partial input never ends with a dangling separator.
 *
 * The OffsetMapping respects this: translating a cursor `originalIndex`
 * (0..length) into `transformedIndex` accounts for every separator that
 * has been rendered BEFORE that position, and the inverse mapping subtracts
 * them out.
 */
class InstanceCodeMaskTransformation(
    private val separator: Char = '-',
) : VisualTransformation {

    override fun filter(text: AnnotatedString): TransformedText {
        val raw = text.text
        val out = StringBuilder()
        raw.forEachIndexed { index, ch ->
            // Insert the separator BEFORE the (index+1)-th char if we've
            // filled a full group of 3 already.
            if (index > 0 && index % GROUP_SIZE == 0) {
                out.append(separator)
            }
            out.append(ch)
        }
        val transformed = out.toString()
        val mapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int {
                // Offsets outside 0..length are clamped, so neither direction returns a position
                // beyond its text.
                val clamped = offset.coerceIn(0, raw.length)
                // Count only groups finished before the cursor. Offset 3 gives 0, so the cursor
                // stays before the dash. Offset 4 in "abcdefg" gives 1 and maps to 5 in
                // "abc-def-g".
                val sepsBefore = ((clamped - 1).coerceAtLeast(0)) / GROUP_SIZE
                return clamped + sepsBefore
            }

            override fun transformedToOriginal(offset: Int): Int {
                val clamped = offset.coerceIn(0, transformed.length)
                // Number of separator chars in the rendered region up to
                // `clamped` is `clamped / (GROUP_SIZE + 1)`.
                val sepsBefore = clamped / (GROUP_SIZE + 1)
                // In "abc-def-g", offset 4 (just after the first dash) and offset 3 both map to 3,
                // and 9 maps to 7. The result is clamped to the raw length.
                return (clamped - sepsBefore).coerceIn(0, raw.length)
            }
        }
        return TransformedText(AnnotatedString(transformed), mapping)
    }

    /** Two transformations are equal when they use the same separator. */
    override fun equals(other: Any?): Boolean =
        other is InstanceCodeMaskTransformation && other.separator == separator

    override fun hashCode(): Int = separator.hashCode()

    companion object {
        private const val GROUP_SIZE = 3

        /** Instance that groups with a space separator. */
        val space: InstanceCodeMaskTransformation = InstanceCodeMaskTransformation(separator = ' ')
    }
}
