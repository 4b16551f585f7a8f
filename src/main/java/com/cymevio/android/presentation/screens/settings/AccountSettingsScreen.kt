/*
 * Shows the account's identifiers and lets the user export them as a plain-text report. The screen
 * reads the view model's UI state and renders one of two things: a placeholder when the user hash
 * is empty, or a card with three labelled rows. The export button calls the view model. Whenever
 * the state's share-confirmation flag is set, a dialog appears. Confirming it notifies the view
 * model and then opens the system share sheet with the ID and hash.
 */
package com.cymevio.android.presentation.screens.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cymevio.android.R
import com.cymevio.android.presentation.components.GlassCircleButton
import com.cymevio.android.presentation.components.GlassPillButton
import com.cymevio.android.presentation.components.PRVCBackground
import com.cymevio.android.presentation.components.PRVCDivider
import com.cymevio.android.presentation.components.glassCard
import com.cymevio.android.presentation.theme.prvcColors
import com.cymevio.android.util.InstanceCode

@Composable
fun AccountSettingsScreen(
    onBackClick: () -> Unit,
    viewModel: AccountSettingsViewModel = hiltViewModel()
) {
    // Each new state emission recomposes the screen, and collection pauses while the lifecycle is
    // below STARTED, so the shown values can lag until the screen is visible again.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Captured during composition because the dialog's click lambda runs later, outside
    // composition, and shareIdentity needs a Context to start the chooser.
    val context = LocalContext.current
    PRVCBackground {
        Scaffold(
            topBar = {
                GlassCircleButton(
                    painter = painterResource(R.drawable.ic_sf_chevron_left),
                    contentDescription = "Back",
                    onClick = onBackClick,
                    modifier = Modifier.padding(start = 8.dp)
                )
            },
            containerColor = Color.Transparent
        ) { padding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(horizontal = 24.dp, vertical = 16.dp)
            ) {
                Text(
                    text = "Account identity",
                    color = MaterialTheme.prvcColors.textPrimary,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = "Your cryptographic identifiers.",
                    modifier = Modifier.padding(top = 6.dp),
                    color = MaterialTheme.prvcColors.textSecondary,
                    fontSize = 14.sp
                )

                // An empty hash is the only "no account" test; a non-empty hash of the wrong
                // length still shows the rows but leaves the export button disabled.
                if (state.userHash.isEmpty()) {
                    Text(
                        text = "No account set up yet.",
                        modifier = Modifier.padding(top = 24.dp),
                        color = MaterialTheme.prvcColors.textSecondary,
                        fontSize = 14.sp
                    )
                } else {
                    // The order here matters: the monospaced rule below keys on index 2 being the
                    // date. A null birthDate becomes "" through orEmpty and then "Unknown" through
                    // ifEmpty, and an empty string takes the same path.
                    val rows = listOf(
                        "User ID" to state.instanceId,
                        "User hash" to state.userHash,
                        "Registered at" to state.birthDate.orEmpty().ifEmpty { "Unknown" }
                    )
                    Column(
                        modifier = Modifier
                            .padding(top = 24.dp)
                            .glassCard(alpha = 0.10f)
                            .padding(horizontal = 18.dp, vertical = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp)
                    ) {
                        // A divider is drawn before every row except the first, so three rows get
                        // two dividers and the card has no trailing line.
                        rows.forEachIndexed { index, (label, value) ->
                            if (index > 0) {
                                PRVCDivider()
                            }
                            // Identifiers use a monospaced font; the registration date does not.
                            IdentityRow(
                                label = label,
                                value = value,
                                monospaced = index != 2
                            )
                        }
                    }
                }

                // Enabled only when the hash length exactly equals InstanceCode.USER_HASH_LENGTH;
                // any shorter or longer hash leaves the button inert.
                GlassPillButton(
                    title = "Export security report",
                    onClick = { viewModel.onShareCredentials() },
                    modifier = Modifier.padding(top = 16.dp),
                    enabled = state.userHash.length == InstanceCode.USER_HASH_LENGTH,
                    contentColor = MaterialTheme.prvcColors.textPrimary
                )
            }
        }
        // Placed outside the Scaffold but inside the background, so the dialog overlays the whole
        // screen. It stays up as long as the flag is true, and dismissing it only calls the view
        // model.
        if (state.showShareConfirmation) {
            // Tapping outside the dialog and pressing Cancel both go through
            // onDismissShareConfirmation, so the flag has a single exit path besides confirming.
            AlertDialog(
                onDismissRequest = viewModel::onDismissShareConfirmation,
                confirmButton = {
                    TextButton(onClick = {
                        viewModel.onConfirmShare()
                        shareIdentity(context, state.instanceId, state.userHash)
                    }) {
                        Text(
                            text = "Share",
                            color = MaterialTheme.prvcColors.textPrimary,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                },
                dismissButton = {
                    TextButton(onClick = { viewModel.onDismissShareConfirmation() }) {
                        Text(
                            text = "Cancel",
                            color = MaterialTheme.prvcColors.textSecondary
                        )
                    }
                },
                title = { Text("Security report") },
                text = { Text("Share PRVC security report?") }
            )
        }
    }
}

@Composable
private fun IdentityRow(label: String, value: String, monospaced: Boolean, modifier: Modifier = Modifier) {
    // The label keeps its natural width, and the value takes all remaining width through
    // weight(1f). A long hash therefore wraps inside that space and stays right-aligned.
    Row(modifier = modifier.fillMaxWidth()) {
        Text(
            text = label,
            color = MaterialTheme.prvcColors.textSecondary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium
        )
        // Guarantees at least 16dp between label and value even when the value fills its whole
        // weighted width.
        Spacer(modifier = Modifier.size(16.dp))
        Text(
            text = value,
            color = MaterialTheme.prvcColors.textPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = if (monospaced) FontFamily.Monospace else null,
            textAlign = TextAlign.End,
            modifier = Modifier.weight(1f)
        )
    }
}

private fun copyToClipboard(context: Context, text: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("PRVC", text))
}

// Hands the identifiers to the share sheet as plain text.
private fun shareIdentity(context: Context, instanceId: String, userHash: String) {
    // ACTION_SEND with a text/plain type lets any app that accepts shared text receive the report;
    // only the ID and hash are sent, not the registration date.
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, "PRVC security report")
        // The body is two lines, "User ID: …" then "User hash: …", separated by a newline.
        putExtra(Intent.EXTRA_TEXT, "User ID: $instanceId\nUser hash: $userHash")
    }
    // Wrapping the intent in createChooser shows the picker every time instead of reusing a
    // remembered default app.
    context.startActivity(Intent.createChooser(send, "Share security report"))
}
