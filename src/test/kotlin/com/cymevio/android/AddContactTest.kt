package com.cymevio.android

import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.cymevio.android.StartTestSupport.awaitText
import com.cymevio.android.StartTestSupport.choosePasscode
import org.junit.Test

/**
 * From the app's start: the "+" of Home's bottom bar opens Add contact, where a contact is
 * added by its 9-character code or its 64-hex hash; a code of another length is refused, and the
 * same code again asks before it replaces the contact.
 */
class AddContactTest : AppFromStart() {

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
