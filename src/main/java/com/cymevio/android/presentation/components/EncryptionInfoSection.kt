/*
 * Draws a contact's encryption details panel on a rounded GlassSurface: a fixed encrypted-status
 * header, an optional expandable key fingerprint, the relay key status and a trust switch. The
 * composable keeps no state of its own. Fingerprint expansion and trust arrive as booleans, and
 * each tap only calls the matching callback, so nothing changes on screen until the caller updates
 * its state and recomposes. The trust label colour comes from trustDisplayState, while the switch
 * position and shield icon come from isTrusted, and the two inputs are set independently.
 */
package com.cymevio.android.presentation.components

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.ShieldMoon
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cymevio.android.domain.model.TrustDisplayState
import com.cymevio.android.presentation.theme.ChatColors
import com.cymevio.android.presentation.theme.PRVCColors
import com.cymevio.android.presentation.theme.prvcColors

/**
 * The caller's modifier is applied only to the outer surface; every inner element starts from a
 * fresh Modifier, so caller padding or sizing never reaches the rows.
 */
@Composable
fun EncryptionInfoSection(
    fingerprint: String?,
    isFingerprintExpanded: Boolean,
    onToggleFingerprint: () -> Unit,
    isTrusted: Boolean,
    onToggleTrust: () -> Unit,
    hasRelayKey: Boolean,
    trustDisplayState: TrustDisplayState,
    modifier: Modifier = Modifier,
) {
    // fillMaxWidth is chained after the caller's modifier, so any modifiers the caller passes are
    // applied before the full-width constraint.
    GlassSurface(modifier = modifier.fillMaxWidth(), cornerRadius = 20.dp) {
        Column(modifier = Modifier.padding(20.dp)) {
            // Encryption status - subtle text + lock, no fill
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Default.Lock,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = ChatColors.onlineIndicator
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    "End-to-End Encrypted",
                    color = ChatColors.onlineIndicator,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
            }

            Spacer(modifier = Modifier.height(8.dp))

            // This sentence is fixed text and does not change with fingerprint, hasRelayKey or the
            // trust inputs.
            Text(
                "Messages are secured with RSA-2048 + AES-256 encryption.",
                color = Color.White.copy(0.5f),
                fontSize = 12.sp
            )

            // Fingerprint (expandable)
            if (fingerprint != null) {
                // When fingerprint is null, this whole block is skipped, including its leading
                // divider, so the relay key section follows the description directly.
                Spacer(modifier = Modifier.height(12.dp))
                SectionDivider()
                Spacer(modifier = Modifier.height(12.dp))

                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // weight(1f) takes all leftover row width, which pushes the Expand/Collapse
                    // label to the right edge.
                    Text(
                        "Public Key Fingerprint",
                        color = Color.White,
                        fontSize = 14.sp,
                        modifier = Modifier.weight(1f)
                    )
                    // Only this label is clickable, not the whole row, and its wording reflects
                    // the incoming isFingerprintExpanded flag.
                    Text(
                        if (isFingerprintExpanded) "Collapse" else "Expand",
                        fontSize = 12.sp,
                        color = Color.White.copy(0.5f),
                        modifier = Modifier.clickable(onClick = onToggleFingerprint)
                    )
                }

                Spacer(modifier = Modifier.height(6.dp))

                // When collapsed, maxLines is 1 and overflow is Ellipsis, so a fingerprint that
                // would wrap onto three lines shows one line ending in an ellipsis. When expanded,
                // Int.MAX_VALUE lets it wrap fully, and animateContentSize animates the height
                // change between the two states.
                Text(
                    text = fingerprint,
                    color = Color.White.copy(0.7f),
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = if (isFingerprintExpanded) Int.MAX_VALUE else 1,
                    modifier = Modifier.animateContentSize()
                )
            }

            // Relay key
            Spacer(modifier = Modifier.height(12.dp))
            // The relay key row is shown whether or not a fingerprint exists.
            SectionDivider()
            Spacer(modifier = Modifier.height(12.dp))

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "Relay Key",
                    color = Color.White,
                    fontSize = 14.sp,
                    modifier = Modifier.weight(1f)
                )
                // When hasRelayKey is true, this shows "Active" in the online-indicator colour;
                // when false, it shows "Not Available" at 40% white.
                Text(
                    text = if (hasRelayKey) "Active" else "Not Available",
                    fontSize = 13.sp,
                    color = if (hasRelayKey)
                        ChatColors.onlineIndicator
                    else
                        Color.White.copy(0.4f)
                )
            }

            // Trust toggle — color communicates state:
            // neutral = verified or pending, red = validation error
            Spacer(modifier = Modifier.height(12.dp))
            SectionDivider()
            Spacer(modifier = Modifier.height(12.dp))

            // Because this when is used as a value, the compiler requires it to cover every
            // TrustDisplayState case, so adding a case means adding a branch here. Only FAILED
            // changes the colours and wording; VERIFIED and PENDING produce identical triples.
            val (trustIconTint, trustLabel, trustLabelColor) = when (trustDisplayState) {
                TrustDisplayState.FAILED   -> Triple(
                    PRVCColors.ValidationError,
                    "Validation error",
                    PRVCColors.ValidationError
                )
                TrustDisplayState.VERIFIED -> Triple(
                    Color.White.copy(0.7f),
                    "Trusted Contact",
                    Color.White
                )
                TrustDisplayState.PENDING  -> Triple(
                    Color.White.copy(0.7f),
                    "Trusted Contact",
                    Color.White
                )
            }

            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth()
            ) {
                // The icon shape follows isTrusted (Shield or ShieldMoon), but its tint follows
                // trustDisplayState.
                Icon(
                    if (isTrusted) Icons.Default.Shield else Icons.Default.ShieldMoon,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = trustIconTint
                )
                Spacer(modifier = Modifier.width(12.dp))
                Text(
                    text = trustLabel,
                    color = trustLabelColor,
                    fontSize = 15.sp,
                    modifier = Modifier.weight(1f)
                )
                // onCheckedChange ignores the new value and just calls onToggleTrust, so the
                // switch stays at isTrusted until the caller flips it. Only the checked track
                // colour is overridden; all other colours keep the Material defaults.
                Switch(
                    checked = isTrusted,
                    onCheckedChange = { onToggleTrust() },
                    colors = SwitchDefaults.colors(
                        checkedTrackColor = MaterialTheme.prvcColors.accentGreen
                    )
                )
            }
        }
    }
}

/**
 * Draws the hairline rule used at each section boundary: 0.5dp thick at 10% white.
 */
@Composable
private fun SectionDivider() {
    HorizontalDivider(
        thickness = 0.5.dp,
        color = Color.White.copy(0.1f)
    )
}
