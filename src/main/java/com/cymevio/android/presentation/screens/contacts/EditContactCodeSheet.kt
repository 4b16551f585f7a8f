package com.cymevio.android.presentation.screens.contacts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cymevio.android.R
import com.cymevio.android.presentation.components.InstanceCodeMaskTransformation
import com.cymevio.android.util.InstanceCode

/**
 * Bottom sheet for editing a contact:
 * - add/replace a 9-char invite code, or
 * - edit the display alias only, or
 * - **re-verify** a contact ([forceRefresh] = true).
 *
 * When [codeEditable] is false, only the alias field is shown. The alias defaults to
 * [initialAlias]; the code field (if shown) is pre-filled with a full-length [initialCode].
 * When [forceRefresh] is true, Save is enabled even when nothing has changed, as long as
 * the input is valid.
 */
@Suppress("UnusedParameter")
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditContactCodeSheet(
    initialAlias: String,
    initialCode: String,
    /** When false, only the display alias can be edited. */
    codeEditable: Boolean,
    /** When true, sheet copy frames this as "re-verify" and Save is allowed without changes. */
    forceRefresh: Boolean,
    onDismiss: () -> Unit,
    onSave: (alias: String, code: String) -> Unit,
) {
    // remember has no key, so a new initialAlias passed while the sheet is open does not reset the
    // field.
    var alias by remember {
        mutableStateOf(initialAlias)
    }
    // Only pre-fill the code field with a full-length invite code.
    var code by remember {
        // Anything shorter or longer than 9 chars starts empty instead of showing a partial code
        // the user would have to clear.
        mutableStateOf(
            if (codeEditable && initialCode.length == InstanceCode.LENGTH) initialCode else "",
        )
    }
    // Skip partial expand so the whole form is visible at once.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Larger text so the code is comfortably readable.
    val monoStyle: TextStyle = remember { TextStyle(fontSize = 18.sp) }
    // Remembered so the field keeps one transformation instance across recompositions.
    val codeMask = remember { InstanceCodeMaskTransformation() }

    // An empty code counts as valid, so an alias-only edit can be saved with code "" even while
    // the code field is shown.
    val validCode = !codeEditable || code.isEmpty() || InstanceCode.isValid(code)
    val validAlias = alias.isNotBlank()
    // Compares trimmed aliases, so "Bob " against "Bob" is not a change. Only the alias is
    // compared here; the code is covered by codeChanged.
    val aliasOrCodeChanged = alias.trim() != initialAlias.trim()
    // Only a non-empty code that differs from initialCode counts as a change, so clearing the
    // field or leaving the pre-fill untouched enables Save only through an alias change or
    // forceRefresh.
    val codeChanged = codeEditable && code.isNotEmpty() && code != initialCode
    // For forceRefresh: allow save whenever alias + code are valid.
    // Otherwise something has to have changed.
    val canSave = validAlias && validCode &&
        (codeChanged || aliasOrCodeChanged || forceRefresh)
    // An empty field never shows an error. When codeEditable is false, code stays "" because only
    // the hidden field writes it, so this stays false.
    val codeError = code.isNotEmpty() && !InstanceCode.isValid(code)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .padding(top = 8.dp, bottom = 24.dp)
                // Lift the sheet above the IME when a field is focused.
                .imePadding()
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The title next to the icon carries the meaning, so no content description is
                // set.
                Icon(
                    imageVector = if (forceRefresh) Icons.Filled.Verified else Icons.Filled.Edit,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = if (forceRefresh) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                )
                Spacer(Modifier.width(12.dp))
                Text(
                    text = stringResource(
                        if (forceRefresh) R.string.edit_contact_sheet_title_reverify
                        else R.string.edit_contact_sheet_title_edit,
                    ),
                    style = MaterialTheme.typography.titleLarge,
                )
            }
            Text(
                text = stringResource(
                    when {
                        // forceRefresh is checked first, so re-verify wording wins even when the
                        // code is editable.
                        forceRefresh -> R.string.edit_contact_sheet_desc_reverify
                        codeEditable -> R.string.edit_contact_sheet_desc_edit_code
                        else -> R.string.edit_contact_sheet_desc_edit_name
                    },
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Done appears here only without a code field. Both onDone handlers re-check canSave
            // because keyboard actions ignore the Save button's enabled state.
            OutlinedTextField(
                value = alias,
                onValueChange = { alias = it },
                label = { Text(stringResource(R.string.connect_alias_label)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                // Capitalise the first letter of every word of the contact name.
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Words,
                    imeAction = if (codeEditable) ImeAction.Next else ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(
                    onDone = {
                        if (canSave) onSave(alias.trim(), code)
                    },
                ),
                colors = OutlinedTextFieldDefaults.colors(
                    cursorColor = MaterialTheme.colorScheme.onSurface,
                ),
            )
            // Without this field, code keeps its initial "" from the remember block, so validCode
            // holds and codeChanged stays false.
            if (codeEditable) {
                OutlinedTextField(
                    value = code,
                    // Sanitize every keystroke through the shared helper.
                    onValueChange = { raw -> code = InstanceCode.sanitize(raw) },
                    label = { Text(stringResource(R.string.connect_code_label)) },
                    supportingText = if (codeError) {
                        { Text(stringResource(R.string.connect_code_hint)) }
                    } else {
                        null
                    },
                    isError = codeError,
                    textStyle = monoStyle,
                    singleLine = true,
                    visualTransformation = codeMask,
                    modifier = Modifier.fillMaxWidth(),
                    // No autocorrect and a password keyboard, so IMEs don't offer suggestions
                    // or rewrite what the user types.
                    keyboardOptions = KeyboardOptions(
                        autoCorrectEnabled = false,
                        keyboardType = KeyboardType.Password,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = {
                            if (canSave) onSave(alias.trim(), code)
                        },
                    ),
                    colors = OutlinedTextFieldDefaults.colors(
                        cursorColor = MaterialTheme.colorScheme.onSurface,
                    ),
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(onClick = onDismiss) {
                    Text(stringResource(R.string.cancel))
                }
                // Code is passed untrimmed because every keystroke already went through
                // InstanceCode.sanitize. The alias is trimmed to match the comparison that made
                // canSave true.
                TextButton(
                    onClick = { onSave(alias.trim(), code) },
                    enabled = canSave,
                ) {
                    // In re-verify mode the button reads "Refresh code" instead of "Save".
                    Text(
                        if (forceRefresh) {
                            stringResource(R.string.edit_contact_sheet_refresh_code_button)
                        } else {
                            stringResource(R.string.save)
                        },
                    )
                }
            }
        }
    }
}
