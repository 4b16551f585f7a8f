/*
 * Shows EditContactCodeSheet alone, with a fixed alias and code, and records every onSave call in
 * saved so each test can compare what the sheet hands back. The two flags choose between editing
 * name and code, a forced re-verify, and a name-only sheet. Fields are found by their set-text
 * action: the alias field comes first and the code field second.
 */
package com.cymevio.android.presentation

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.cymevio.android.presentation.screens.contacts.EditContactCodeSheet
import com.cymevio.android.presentation.theme.PRVCTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The "Edit Contact" sheet on its own: an alias edit enables Save, an invalid code is refused,
 * and re-verify mode saves without changes.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class EditContactSheetTest {

    private val support = ComposeUiTestSupport()

    @get:Rule
    val rules: TestRule = support.rules

    /**
     * Each (alias, code) pair passed to onSave, in call order.
     */
    private val saved = mutableListOf<Pair<String, String>>()

    /**
     * codeEditable adds the code field; forceRefresh switches to re-verify mode.
     */
    private fun showSheet(codeEditable: Boolean, forceRefresh: Boolean) {
        support.composeRule.setContent {
            PRVCTheme(darkTheme = true) {
                EditContactCodeSheet(
                    initialAlias = "Dana",
                    initialCode = "ABCDEFGHJ",
                    codeEditable = codeEditable,
                    forceRefresh = forceRefresh,
                    onDismiss = {},
                    onSave = { alias, code -> saved += alias to code }
                )
            }
        }
    }

    @Test
    fun editAliasAndRefuseAnInvalidCode() {
        showSheet(codeEditable = true, forceRefresh = false)
        val rule = support.composeRule
        rule.onNodeWithText("Edit contact").assertIsDisplayed()
        // Nothing has changed yet, so Save starts disabled.
        rule.onNodeWithText("Save").assertIsNotEnabled()

        val fields = rule.onAllNodes(hasSetTextAction())
        // Index 0 is the alias field and index 1 the code field.
        fields[0].performTextReplacement("Dana Lee")
        rule.onNodeWithText("Save").assertIsEnabled()
        support.screenshot("edit_contact_sheet")

        // A short code shows the hint and blocks Save.
        fields[1].performTextReplacement("ABC")
        rule.onNodeWithText("Enter the 9-character contact code").assertIsDisplayed()
        rule.onNodeWithText("Save").assertIsNotEnabled()

        // Input is sanitised as typed: lower case is upper-cased, I and O are dropped.
        fields[1].performTextClearance()
        // Of the ten characters left, kmnpqrst23, only nine reach the code: KMNPQRST2, without the
        // final 3.
        fields[1].performTextInput("kmnpiqrsto23")
        rule.onNodeWithText("Save").assertIsEnabled().performClick()
        // Save hands back the new alias together with the sanitised code.
        assertEquals(listOf("Dana Lee" to "KMNPQRST2"), saved)
    }

    @Test
    fun reVerifySavesWithoutChanges() {
        showSheet(codeEditable = true, forceRefresh = true)
        val rule = support.composeRule
        rule.onNodeWithText("Verify contact again").assertIsDisplayed()
        // In re-verify mode the button is enabled without any edit, and it saves the initial alias
        // and code unchanged.
        rule.onNode(hasText("Refresh code")).assertIsEnabled().performClick()
        assertEquals(listOf("Dana" to "ABCDEFGHJ"), saved)
    }

    @Test
    fun nameOnlySheetHasNoCodeField() {
        showSheet(codeEditable = false, forceRefresh = false)
        val rule = support.composeRule
        rule.onNodeWithText("Change the name of this contact.").assertIsDisplayed()
        // Without an editable code, only the alias field has a set-text action.
        assertEquals(1, rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size)
    }
}
