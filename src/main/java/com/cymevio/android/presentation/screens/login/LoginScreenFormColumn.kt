/*
 * Lays out the login form in a Box as a full-size, vertically scrolling column with a logo section
 * above a width-capped glass surface. The class uses none of its six constructor values itself and
 * passes all of them, in the same order, to LoginGlassSurfaceContent.
 */
package com.cymevio.android.presentation.screens.login

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp

import com.cymevio.android.presentation.components.GlassSurface
import com.cymevio.android.presentation.theme.PRVCExtendedColors

private class LoginScreenFormColumn(
    private val shakeOffset: Animatable<Float, AnimationVector1D>,
    private val uiState: LoginUiState,
    private val extColors: PRVCExtendedColors,
    private val onPasscodeChange: (String) -> Unit,
    private val focusRequester: FocusRequester,
    private val keyboardController: SoftwareKeyboardController?
) {
    /**
     * Because this is a member extension on BoxScope, it can only be called with a BoxScope
     * receiver and an instance of this class both in scope.
     */
    @Composable
    operator fun BoxScope.invoke() {
        // imePadding comes before verticalScroll, so the keyboard height shrinks the scroll
        // viewport and the form can scroll up into view above the keyboard.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .imePadding()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.weight(1f))

            LogoSection()

            Spacer(modifier = Modifier.height(48.dp))

            // The 400dp cap includes the horizontal padding, so the surface content is at most
            // 352dp wide (400 minus 2 × 24).
            GlassSurface(
                modifier = Modifier
                    .widthIn(max = 400.dp)
                    .padding(horizontal = 24.dp),
                cornerRadius = 24.dp
            ) {
                // A new LoginGlassSurfaceContent is built each time this lambda recomposes, and it
                // serves as the dispatch receiver for its invoke.
                with(
                    LoginGlassSurfaceContent(shakeOffset, uiState, extColors, onPasscodeChange, focusRequester, keyboardController)
                ) { invoke() }
            }

            Spacer(modifier = Modifier.weight(1f))
        }
    }
}
