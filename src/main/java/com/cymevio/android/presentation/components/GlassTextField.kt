/*
 * Draws a single-line text input inside a rounded, translucent "glass" pill and shows a
 * placeholder behind the input while the text is empty. The caller owns the text: it passes
 * `value` in and gets edits back through `onValueChange`, so typed characters appear only if the
 * caller stores them and passes them back. The previews use remembered state for this and show
 * light and dark themes, empty and filled.
 */
package com.cymevio.android.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cymevio.android.presentation.theme.PRVCTheme
import com.cymevio.android.presentation.theme.prvcColors

@Composable
fun GlassTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    placeholderBold: String? = null,
    filledFontWeight: FontWeight = FontWeight.Normal,
    filledLetterSpacing: TextUnit = TextUnit.Unspecified,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    // Three theme colors are used: `glass` for the background, `textSecondary` for the
    // placeholder, and `textPrimary` for typed text and the cursor.
    val c = MaterialTheme.prvcColors

    // The corner radius of 21dp on a 44dp height is just under half the height (22dp), so the ends
    // are almost fully round. The shadow comes before the clip in the chain, so the clip does not
    // cut it off.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(44.dp)
            .shadow(6.dp, RoundedCornerShape(21.dp), ambientColor = Color(0x05000000), spotColor = Color(0x05000000))
            .clip(RoundedCornerShape(21.dp))
            .background(c.glass),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The text starts 16dp from the left edge but only 2dp from the right, so long text runs
        // nearly to the right edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // `weight(1f)` gives this box all the row width left over. The placeholder and the
            // input are stacked in it at the same start position, so the hint sits exactly where
            // typed text will appear.
            Box(modifier = Modifier.weight(1f)) {
                // Placeholder
                if (value.isEmpty()) {
                    // When `placeholderBold` is set, it is drawn bold and followed by the regular
                    // placeholder. For example, "To" and "email" render as a bold "To" followed by
                    // " email".
                    if (placeholderBold != null) {
                        Text(
                            text = buildAnnotatedString {
                                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                                    append(placeholderBold)
                                }
                                // The joining space is added only in this branch. A plain
                                // placeholder is shown exactly as given.
                                append(" $placeholder")
                            },
                            fontSize = 18.sp,
                            color = c.textSecondary,
                            maxLines = 1,
                        )
                    } else {
                        Text(
                            text = placeholder,
                            fontSize = 18.sp,
                            color = c.textSecondary,
                            maxLines = 1,
                        )
                    }
                }

                // The input is declared after the placeholder, so it is drawn on top and gets the
                // touches. It shares the 18sp size, so the hint and the text line up.
                // `filledFontWeight` and `filledLetterSpacing` change only typed text, never the
                // placeholder. `visualTransformation` changes only what is displayed, and the
                // empty check above still tests the raw `value`.
                BasicTextField(
                    value = value,
                    onValueChange = onValueChange,
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    textStyle = TextStyle(
                        fontSize = 18.sp,
                        color = c.textPrimary,
                        fontWeight = filledFontWeight,
                        letterSpacing = filledLetterSpacing,
                    ),
                    keyboardOptions = keyboardOptions,
                    visualTransformation = visualTransformation,
                    cursorBrush = SolidColor(c.textPrimary),
                )
            }
        }
    }
}

// region Preview

@Preview
@Composable
private fun GlassTextFieldLightEmptyPreview() {
    PRVCTheme(darkTheme = false) {
        // `remember` keeps the text across recompositions, so typing in an interactive preview
        // updates the field.
        var text by remember { mutableStateOf("") }
        GlassTextField(
            value = text,
            onValueChange = { text = it },
            placeholder = "FromEmail",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
    }
}

@Preview
@Composable
private fun GlassTextFieldDarkEmptyPreview() {
    PRVCTheme(darkTheme = true) {
        var text by remember { mutableStateOf("") }
        GlassTextField(
            value = text,
            onValueChange = { text = it },
            placeholder = "ToEmail",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
    }
}

@Preview
@Composable
private fun GlassTextFieldDarkFilledPreview() {
    PRVCTheme(darkTheme = true) {
        // A non-empty starting value hides the placeholder, showing the filled look with default
        // weight and spacing.
        var text by remember { mutableStateOf("user@mail.example") }
        GlassTextField(
            value = text,
            onValueChange = { text = it },
            placeholder = "FromEmail",
        )
    }
}

// endregion
