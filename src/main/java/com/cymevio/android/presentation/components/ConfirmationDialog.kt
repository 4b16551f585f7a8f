package com.cymevio.android.presentation.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.cymevio.android.R
import com.cymevio.android.presentation.theme.prvcColors

/**
 * Yes/no dialog for a destructive action. The message's first line is shown as the title and the
 * rest as the body ("Remove Panic PIN?\nThis will …"); a message without a line break is all
 * title. The confirm button takes [iconTint] so it matches the icon; back press and taps outside
 * call [onDismiss].
 */
@Composable
fun ConfirmationDialog(
    message: String,
    confirmTitle: String,
    icon: Painter,
    iconTint: Color,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    dismissTitle: String = stringResource(R.string.cancel),
) {
    val title = message.substringBefore('\n')
    val body = message.substringAfter('\n', missingDelimiterValue = "")
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = {
            Icon(
                painter = icon,
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                tint = iconTint
            )
        },
        title = { Text(text = title, textAlign = TextAlign.Center) },
        text = if (body.isNotEmpty()) {
            { Text(text = body, textAlign = TextAlign.Center) }
        } else {
            null
        },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(text = confirmTitle, color = iconTint, fontWeight = FontWeight.SemiBold)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(text = dismissTitle, color = MaterialTheme.prvcColors.textSecondary)
            }
        }
    )
}
