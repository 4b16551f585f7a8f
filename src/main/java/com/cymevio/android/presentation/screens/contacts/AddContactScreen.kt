/*
 * Lets the user enter a name and a code or user hash and submits them to AddContactViewModel,
 * whose uiState drives everything on screen. Each keystroke goes to the view model, which holds
 * the text, the validity flag, loading, error and success; the screen only reflects them. An
 * effect watches success, passes the saved id on and resets the flag. When showOverwriteDialog is
 * set, a dialog asks about replacing the existing contact, and its buttons go straight back to the
 * view model.
 */
package com.cymevio.android.presentation.screens.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cymevio.android.R
import com.cymevio.android.presentation.components.GlassCircleButton
import com.cymevio.android.presentation.components.GlassTextField
import com.cymevio.android.presentation.components.InstanceCodeMaskTransformation
import com.cymevio.android.presentation.components.PRVCBackground
import com.cymevio.android.presentation.theme.prvcColors
import com.cymevio.android.util.InstanceCode

/**
 * Add a contact by its 9-character code or its 64-hex user hash. The code field keeps only what
 * the use case accepts (sanitised as typed). A contact that already exists asks whether to replace
 * it. [onContactAdded] gets the new contact's id once it is saved; [onNavigateBack] leaves without
 * adding.
 */
@Composable
fun AddContactScreen(
    onNavigateBack: () -> Unit,
    onContactAdded: (String) -> Unit,
    viewModel: AddContactViewModel = hiltViewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED, so a state change made in the
    // background is seen when the screen returns.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val colors = MaterialTheme.prvcColors

    // Success is one-shot: reported once, then reset so a return to this screen starts clean.
    LaunchedEffect(uiState.isSuccess) {
        // Keyed on isSuccess, the effect runs on the first composition and on each flip. A false
        // value returns at once, so only the change to true does anything.
        if (!uiState.isSuccess) return@LaunchedEffect
        // The id is read before resetSuccess so the value handed on is the one reported with
        // success. A missing id is passed on as an empty string.
        val contactId = uiState.addedContactId ?: ""
        viewModel.resetSuccess()
        // The callback runs after the reset, so navigating away from inside it does not leave
        // isSuccess set behind.
        onContactAdded(contactId)
    }

    PRVCBackground {
        Scaffold(
            topBar = {
                GlassCircleButton(
                    painter = painterResource(R.drawable.ic_sf_chevron_left),
                    contentDescription = stringResource(R.string.contact_details_navigate_back),
                    onClick = onNavigateBack,
                    modifier = Modifier.padding(start = 8.dp, top = 8.dp),
                    circleSize = 44.dp,
                    iconSize = 20.dp
                )
            },
            containerColor = Color.Transparent
        ) { padding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(horizontal = 16.dp, vertical = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(18.dp)
            ) {
                // "Add a " + bold "contact", from two resources, like the inline card's title.
                Text(
                    text = buildAnnotatedString {
                        // stringResource can be called inside the builder because
                        // buildAnnotatedString is inline and runs during composition.
                        append(stringResource(R.string.add_contact_title_prefix))
                        withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                            append(stringResource(R.string.add_contact_title_bold))
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    color = colors.textPrimary,
                    fontSize = 22.sp,
                    textAlign = TextAlign.Center
                )

                // The view model holds both the name and the code. Each change goes through its
                // handler, and the field shows whatever the view model stores.
                GlassTextField(
                    value = uiState.contactName,
                    onValueChange = viewModel::onContactNameChanged,
                    placeholder = stringResource(R.string.inline_add_name_hint),
                    modifier = Modifier.testTag("add_contact_name")
                )

                // A code is masked in groups of three while it is code-sized; a hash is shown as
                // typed.
                GlassTextField(
                    value = uiState.contactCodeOrHash,
                    onValueChange = viewModel::onContactCodeOrHashChanged,
                    placeholder = stringResource(R.string.inline_add_code_hint),
                    modifier = Modifier.testTag("add_contact_code"),
                    placeholderBold = stringResource(R.string.inline_add_code_hint_bold),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Password,
                        autoCorrectEnabled = false
                    ),
                    visualTransformation = if (uiState.contactCodeOrHash.length <= InstanceCode.LENGTH) {
                        // The display is chosen by length. Up to InstanceCode.LENGTH characters,
                        // including exactly LENGTH, the text is grouped; at LENGTH + 1 it switches
                        // to plain text, as a hash would need. The stored value is the same either
                        // way. The password keyboard type with autocorrect off keeps the keyboard
                        // from altering or suggesting the typed code.
                        InstanceCodeMaskTransformation()
                    } else {
                        VisualTransformation.None
                    }
                )

                // The error line appears only while error is non-null, and its text changes as the
                // view model's text changes.
                uiState.error?.let { error ->
                    Text(
                        text = error,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("add_contact_error"),
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center
                    )
                }

                // The view model also refuses a second submit while one runs; the button only
                // mirrors that.
                val canAdd = uiState.isFormValid && !uiState.isLoading
                // Taps are ignored while canAdd is false, and the lowered alpha marks that state.
                // onAddContact is passed by reference, so the view model gets no arguments and
                // submits the values it already holds.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp)
                        .clip(RoundedCornerShape(26.dp))
                        .background(colors.accentGreen)
                        .alpha(if (canAdd) 1f else 0.5f)
                        .clickable(enabled = canAdd, onClick = viewModel::onAddContact)
                        .testTag("add_contact_submit"),
                    contentAlignment = Alignment.Center
                ) {
                    // While loading, the spinner takes the label's place inside the same
                    // fixed-height box, so the button keeps its size.
                    if (uiState.isLoading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            color = colors.onAccentGreen,
                            strokeWidth = 2.dp
                        )
                    } else {
                        Text(
                            text = stringResource(R.string.add_contact),
                            color = colors.onAccentGreen,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }
        }
    }

    if (uiState.showOverwriteDialog) {
        // A null alias becomes empty, so the blank check below covers both cases.
        val existingAlias = uiState.existingContactAlias.orEmpty()
        // Tapping outside the dialog and tapping Cancel both call onDismissOverwrite, so they end
        // the same way. Only the confirm button calls onConfirmOverwrite.
        AlertDialog(
            onDismissRequest = viewModel::onDismissOverwrite,
            title = { Text(stringResource(R.string.overwrite_contact_title)) },
            text = {
                Text(
                    text = if (existingAlias.isBlank()) {
                        // With a blank alias only the message shows. Otherwise the alias is quoted
                        // on its own first line, so an alias of Work appears as "Work" above the
                        // message.
                        stringResource(R.string.overwrite_contact_message)
                    } else {
                        "\"$existingAlias\"\n" + stringResource(R.string.overwrite_contact_message)
                    }
                )
            },
            confirmButton = {
                TextButton(onClick = viewModel::onConfirmOverwrite) {
                    Text(
                        text = stringResource(R.string.overwrite_contact_confirm),
                        color = colors.unverifiedShield,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = viewModel::onDismissOverwrite) {
                    Text(text = stringResource(R.string.cancel), color = colors.textSecondary)
                }
            }
        )
    }
}
