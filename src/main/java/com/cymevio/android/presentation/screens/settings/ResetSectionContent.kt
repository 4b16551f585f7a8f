/*
 * Draws the settings reset section as one DangerRow. Tapping the row only sets the caller's
 * showResetConfirmation flag; nothing is reset here, so the confirmation step and any reset belong
 * to whoever observes that flag.
 */
package com.cymevio.android.presentation.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.cymevio.android.R

@Composable
internal fun BoxScope.ResetSectionContent(showResetConfirmation: MutableState<Boolean>) {
    Column(
        modifier              = Modifier.padding(horizontal = 0.dp, vertical = 8.dp),
        verticalArrangement   = Arrangement.Top,
        horizontalAlignment   = Alignment.Start,
    ) {
        // Setting the flag to true more than once is harmless, since the state stays true.
        DangerRow(
            label   = "Reset Identity",
            icon    = painterResource(R.drawable.ic_sf_exclamationmark_triangle_fill),
            onClick = { showResetConfirmation.value = true },
        )
    }
}
