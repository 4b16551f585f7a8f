/*
 * Renders ContactsHeader by itself in the dark theme on a Robolectric device and drives it through
 * the compose rule that ComposeUiTestSupport supplies. The single test taps the own code, then
 * reads the system clipboard and Robolectric's latest toast. It then taps Share and Refresh and
 * counts how often each callback ran, and ends by taking a screenshot.
 */
package com.cymevio.android.presentation

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.cymevio.android.presentation.components.ContactsHeader
import com.cymevio.android.presentation.theme.PRVCTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * The own contact code on the Home header: tapping it copies it to the clipboard with a toast;
 * Share and Refresh reach their callbacks.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class OwnContactCodeTest {

    /**
     * Supplies the rule chain, the compose rule and the screenshot helper; its rules are
     * registered as this class's JUnit rule just below.
     */
    private val support = ComposeUiTestSupport()

    @get:Rule
    val rules: TestRule = support.rules

    @Test
    fun copyShareAndRefreshFromTheHeader() {
        // Both counters are captured by the header's lambdas, and each single click must raise its
        // counter by exactly one.
        var shares = 0
        var refreshes = 0
        support.composeRule.setContent {
            PRVCTheme(darkTheme = true) {
                ContactsHeader(
                    userCode = "ABCDEFGHJ",
                    userHash = "AB".repeat(32),
                    networkStatus = "Wi-Fi",
                    serverInfo = "",
                    codeExpirationDate = 0L,
                    onMoreClick = {},
                    onRefreshClick = { refreshes++ },
                    onShareClick = { shares++ }
                )
            }
        }

        // The node is found by the grouped form of the code, ABCDEFGHJ shown as ABC-DEF-GHJ, but
        // the clipboard must hold the nine raw characters without hyphens.
        support.composeRule.onNodeWithText("ABC-DEF-GHJ").assertIsDisplayed().performClick()
        val clipboard = ApplicationProvider.getApplicationContext<Context>()
            .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The double bang fails the test outright if the click put no clip on the clipboard.
        assertEquals("ABCDEFGHJ", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("Code copied", ShadowToast.getTextOfLatestToast())

        support.composeRule.onNodeWithText("SHARE").performClick()
        support.composeRule.onNodeWithContentDescription("Refresh").performClick()
        assertEquals(1, shares)
        assertEquals(1, refreshes)

        // The screenshot must not come back empty.
        assertTrue(support.screenshot("home_header").length() > 0)
    }
}
