/*
 * Renders a stacked list of in-flight file transfers over a glass background, one row each, and
 * emits nothing when the list is empty. Each row reads fileName, progress and fileId from its
 * ActiveTransfer. Only the cancel tap flows back out, carrying that row's fileId to onCancel. The
 * composable keeps no state, so the rows follow whatever list the caller passes on each
 * recomposition.
 */
package com.cymevio.android.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cymevio.android.R
import com.cymevio.android.domain.model.ActiveTransfer
import com.cymevio.android.presentation.theme.prvcColors

/**
 * One row per active file transfer: name, progress and a cancel button that passes the transfer's
 * file id to [onCancel]. Shows nothing while no transfer runs.
 */
@Composable
fun FileTransferProgressBar(
    transfers: List<ActiveTransfer>,
    onCancel: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Returning before any layout means the caller's modifier, padding included, takes no space
    // while nothing transfers.
    if (transfers.isEmpty()) return
    val colors = MaterialTheme.prvcColors
    Column(modifier = modifier.fillMaxWidth().background(colors.glass)) {
        transfers.forEach { transfer ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the name and bar the width left after the 36 dp cancel button,
                // so a long name ellipsizes instead of pushing the button off the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = transfer.fileName,
                        color = colors.textPrimary,
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Clamping means an out-of-range value draws a full or empty bar: 1.2 draws as
                    // 1, -0.1 draws as 0.
                    LinearProgressIndicator(
                        progress = { transfer.progress.coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                    )
                }
                // The lambda captures this row's transfer, so each button cancels its own fileId
                // and not the last one in the list.
                IconButton(onClick = { onCancel(transfer.fileId) }, modifier = Modifier.size(36.dp)) {
                    Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.cancel), tint = colors.textSecondary)
                }
            }
        }
    }
}
