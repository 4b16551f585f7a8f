package com.cymevio.android

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.cymevio.android.StartTestSupport.awaitTag
import com.cymevio.android.StartTestSupport.awaitText
import com.cymevio.android.StartTestSupport.choosePasscode
import org.junit.Test

/**
 * J5 from the app's start: the "+" of Home's bottom bar opens Add contact, where a contact is
 * added by its 9-character code or its 64-hex hash; a code of another length is refused, and the
 * same code again asks before it replaces the contact.
 */
class AddContactTest : AppFromStart() {

    private fun field(tag: String) = rule.onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag(tag)))

    private fun openAddContact(name: String, codeOrHash: String) {
        rule.onNodeWithContentDescription("Add contact").performClick()
        rule.awaitTag("add_contact_code")
        field("add_contact_name").performTextInput(name)
        field("add_contact_code").performTextInput(codeOrHash)
        rule.onNodeWithTag("add_contact_submit").performClick()
    }

    /** Add contact has closed and Home lists [name]. */
    private fun awaitHomeRow(name: String) = rule.waitUntil(30_000) {
        rule.onAllNodesWithTag("add_contact_code").fetchSemanticsNodes().isEmpty() &&
            rule.onAllNodesWithText(name).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun contactsAreAddedByCodeAndByHashAndReplacedAfterAsking() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.choosePasscode()

            openAddContact("Dana", "ABCD")
            rule.awaitText("Enter a 9-char code or 64-char hash")
            scenario.onActivity { StartTestSupport.screenshot(it, "add_contact_refused") }
            field("add_contact_code").performTextInput("EFGHJ")
            rule.onNodeWithTag("add_contact_submit").performClick()
            awaitHomeRow("Dana")

            openAddContact("Dee", "abc-def-ghj")
            rule.awaitText("Contact already exists")
            rule.onNodeWithText("Replace").performClick()
            awaitHomeRow("Dee")

            openAddContact("Hal", "3F".repeat(32))
            awaitHomeRow("Hal")
            rule.onNodeWithText("Dee").assertExists()
            scenario.onActivity { StartTestSupport.screenshot(it, "add_contact_home") }
        }
    }
}
