/*
 * Draws the profile editor from ProfileViewModel's state flow: a username field and save button
 * above a card of read-only identity rows. Every keystroke goes to onUsernameChanged and every tap
 * on the button goes to saveUsername. The screen keeps no state of its own and redraws from
 * whatever state the view model publishes next. The status line under the button is derived from
 * the same state: the error if there is one, otherwise a note after a successful save.
 */
package com.cymevio.android.presentation.screens.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cymevio.android.presentation.components.GlassPillButton
import com.cymevio.android.presentation.components.GlassTextField
import com.cymevio.android.presentation.components.PRVCDivider
import com.cymevio.android.presentation.components.glassCard
import com.cymevio.android.presentation.screens.settings.SettingsPage
import com.cymevio.android.presentation.theme.PRVCColors
import com.cymevio.android.presentation.theme.prvcColors

/**
 * Profile: edit the username and see the identity (contact code, instance id, public key, hash).
 */
@Composable
fun ProfileScreen(
    onBackClick: () -> Unit,
    viewModel: ProfileViewModel = hiltViewModel()
) {
    // With the default minimum state of STARTED, collection pauses while the screen is not visible
    // and resumes with the latest state.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    SettingsPage(title = "Profile", onBackClick = onBackClick) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 20.dp, vertical = 16.dp)
        ) {
            // The field shows editedUsername rather than username, so typed text stays on screen
            // until it is saved. The view model's change handler also clears the status line.
            GlassTextField(
                value = uiState.editedUsername,
                onValueChange = viewModel::onUsernameChanged,
                placeholder = "Username",
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(12.dp))
            // The button is disabled during a save and when there is nothing to save. saveUsername
            // repeats these checks, so a tap that lands before recomposition disables the button
            // is still ignored.
            GlassPillButton(
                title = if (uiState.isSaving) "Saving…" else "Save",
                onClick = viewModel::saveUsername,
                enabled = uiState.hasChanges && !uiState.isSaving
            )
            // An error takes priority over success, and the colour test below uses the same rule.
            // For example, a failed save leaves saveSuccess false and error set, which shows red
            // text. With neither set, no line is drawn at all.
            val message = uiState.error ?: if (uiState.saveSuccess) "Username saved" else null
            if (message != null) {
                Text(
                    text = message,
                    modifier = Modifier.padding(top = 8.dp),
                    color = if (uiState.error != null) PRVCColors.ErrorBannerRed else MaterialTheme.prvcColors.textSecondary,
                    fontSize = 13.sp
                )
            }
            Spacer(Modifier.height(20.dp))
            // The padding comes after glassCard, so the 18/10 dp inset sits inside the card rather
            // than around it.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .glassCard()
                    .padding(horizontal = 18.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                ProfileRow("Contact code", uiState.friendCode)
                PRVCDivider()
                ProfileRow("Instance ID", uiState.instanceId)
                PRVCDivider()
                ProfileRow("Public key", uiState.truncatedPublicKey)
                PRVCDivider()
                ProfileRow("User hash", uiState.truncatedUserHash)
            }
        }
    }
}

/**
 * The label keeps its natural width and the value takes the remaining width through weight(1f).
 * The value is right-aligned in monospace, so all values line up at the right edge, and a long
 * value wraps inside its own space.
 */
@Composable
private fun ProfileRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth()) {
        Text(label, color = MaterialTheme.prvcColors.textSecondary, fontSize = 14.sp)
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.prvcColors.textPrimary,
            fontSize = 14.sp,
            fontFamily = FontFamily.Monospace,
            textAlign = TextAlign.End
        )
    }
}
