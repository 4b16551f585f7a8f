/*
 * Renders a form for adding a contact by name and code, with a two-part hint, an optional error
 * line, and round cancel and confirm buttons. All state is hoisted: the caller owns contactName,
 * contactCode, error and isLoading, and receives every keystroke through onNameChanged and
 * onCodeChanged. The card only draws those values and forwards events. The code field masks its
 * text with InstanceCodeMaskTransformation while the text is no longer than InstanceCode.LENGTH.
 * Three previews show empty and filled states in the dark and light themes.
 */
package com.cymevio.android.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cymevio.android.R
import com.cymevio.android.presentation.theme.PRVCTheme
import com.cymevio.android.presentation.theme.prvcColors
import com.cymevio.android.util.InstanceCode

/**
 * The caller must feed each callback value back as contactName or contactCode, or the fields will
 * not change. The modifier is applied only to the outer column. The inner card and the buttons
 * build their own modifiers.
 */
@Composable
fun ContactsCard(
    contactName: String,
    contactCode: String,
    error: String?,
    isLoading: Boolean,
    onNameChanged: (String) -> Unit,
    onCodeChanged: (String) -> Unit,
    onClose: () -> Unit,
    onAdd: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = MaterialTheme.prvcColors
    // This flag controls whether the button row exists at all. A name of "" with a code of "4"
    // gives true. When both are empty the row is removed, so onClose and onAdd cannot fire from an
    // empty form.
    val hasInput = contactName.isNotEmpty() || contactCode.isNotEmpty()

    // The outer column's 18.dp spacing separates the card, the error line and the button row.
    // Spacing is added only between children that are present, so a missing error or button row
    // leaves no gap.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(26.dp))
                .background(colors.card)
                .padding(
                    start = 6.dp,
                    top = 18.dp,
                    end = 6.dp,
                    bottom = 6.dp
                ),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            // The two resources are joined with no separator. Any space between them must be
            // inside the string resources themselves.
            val hintText = buildAnnotatedString {
                withStyle(SpanStyle(fontWeight = FontWeight.Normal)) {
                    append(stringResource(R.string.add_first_contact_prefix))
                }
                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                    append(stringResource(R.string.add_first_contact_bold))
                }
            }

            Text(
                text = hintText,
                modifier = Modifier.fillMaxWidth(),
                color = colors.textPrimary,
                fontSize = 22.sp,
                textAlign = TextAlign.Center
            )

            GlassTextField(
                value = contactName,
                onValueChange = onNameChanged,
                placeholder = stringResource(R.string.inline_add_name_hint)
            )

            // The field asks for a password-type keyboard with autocorrection off.
            GlassTextField(
                value = contactCode,
                onValueChange = onCodeChanged,
                placeholder = stringResource(R.string.inline_add_code_hint),
                placeholderBold = stringResource(R.string.inline_add_code_hint_bold),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    autoCorrectEnabled = false
                ),
                visualTransformation = if (contactCode.length <= InstanceCode.LENGTH) {
                    InstanceCodeMaskTransformation()
                } else {
                    VisualTransformation.None
                }
            )
        }

        // A null error shows nothing. Any non-null string, even an empty one, adds a centred line
        // in the theme's error colour below the card.
        if (error != null) {
            Text(
                text = error,
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.error,
                fontSize = 14.sp,
                textAlign = TextAlign.Center
            )
        }

        if (hasInput) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The shadow comes before the clip in the modifier chain, so it is drawn outside
                // the circle instead of being cut off. The clickable comes after the clip, so the
                // touch ripple stays inside the circle. This button stays active while isLoading
                // is true.
                Box(
                    modifier = Modifier
                        .size(64.dp)
                        .shadow(
                            elevation = 6.dp,
                            shape = CircleShape,
                            ambientColor = Color(0x05000000),
                            spotColor = Color(0x05000000)
                        )
                        .clip(CircleShape)
                        .background(colors.glass)
                        .clickable(onClick = onClose),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_close),
                        contentDescription = stringResource(R.string.cancel),
                        modifier = Modifier.size(24.dp),
                        tint = colors.textPrimary
                    )
                }

                // While isLoading is true the click is disabled, so repeated taps cannot call
                // onAdd again. The button's colour and icon do not change to show that state.
                Box(
                    modifier = Modifier
                        .size(64.dp)
                        .clip(CircleShape)
                        .background(colors.accentGreen)
                        .clickable(enabled = !isLoading, onClick = onAdd),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_tick_circle),
                        contentDescription = stringResource(R.string.add_contact),
                        modifier = Modifier.size(24.dp),
                        tint = colors.onAccentGreen
                    )
                }
            }
        }
    }
}

/**
 * Both strings are empty here, so hasInput is false and the preview shows no button row.
 */
@Preview(showBackground = true, showSystemUi = true, name = "ContactsCard dark empty")
@Composable
private fun ContactsCardDarkEmptyPreview() {
    PRVCTheme(darkTheme = true) {
        ContactsCard(
            contactName = "",
            contactCode = "",
            error = null,
            isLoading = false,
            onNameChanged = {},
            onCodeChanged = {},
            onClose = {},
            onAdd = {}
        )
    }
}

/**
 * With text in both fields the button row appears. The nine-character code is masked only if
 * InstanceCode.LENGTH is at least nine.
 */
@Preview(showBackground = true, showSystemUi = true, name = "ContactsCard dark filled")
@Composable
private fun ContactsCardDarkFilledPreview() {
    PRVCTheme(darkTheme = true) {
        ContactsCard(
            contactName = "Dana",
            contactCode = "483927161",
            error = null,
            isLoading = false,
            onNameChanged = {},
            onCodeChanged = {},
            onClose = {},
            onAdd = {}
        )
    }
}

/**
 * This preview matches the dark empty one but uses the light theme, for comparing the two colour
 * sets.
 */
@Preview(showBackground = true, showSystemUi = true, name = "ContactsCard light empty")
@Composable
private fun ContactsCardLightEmptyPreview() {
    PRVCTheme(darkTheme = false) {
        ContactsCard(
            contactName = "",
            contactCode = "",
            error = null,
            isLoading = false,
            onNameChanged = {},
            onCodeChanged = {},
            onClose = {},
            onAdd = {}
        )
    }
}
