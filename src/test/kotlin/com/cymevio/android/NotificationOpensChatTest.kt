package com.cymevio.android

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.cymevio.android.StartTestSupport.awaitTag
import com.cymevio.android.StartTestSupport.awaitText
import com.cymevio.android.StartTestSupport.choosePasscode
import com.cymevio.android.StartTestSupport.enterPasscode
import com.cymevio.android.service.notification.MessageNotificationService
import com.cymevio.android.util.InstanceCode
import org.junit.Test

/**
 * From the app's start: a message notification's tap intent (ACTION_OPEN_CHAT with the contact
 * id, as MessageNotificationService builds it) opens that contact's chat once the app is unlocked.
 */
class NotificationOpensChatTest : AppFromStart() {

    @Test
    fun notificationTapOpensTheChatAfterUnlock() {
        val code = "ABCDEFGHJ"
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.choosePasscode("ABC123")
            // Home's inline card: name, code, then its tick.
            val fields = rule.onAllNodes(hasSetTextAction())
            fields[0].performTextInput("Dana")
            fields[1].performTextInput(code)
            rule.onAllNodesWithContentDescription("Add contact")[0].performClick()
            rule.awaitTag("home_search")
        }

        val tap = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .setAction(MessageNotificationService.ACTION_OPEN_CHAT)
            .putExtra(MessageNotificationService.EXTRA_CONTACT_ID, InstanceCode.generateHash(code))
        ActivityScenario.launch<MainActivity>(tap).use {
            rule.awaitText("Enter passcode")
            rule.enterPasscode("ABC123")
            rule.awaitText("Your message", timeoutMillis = 60_000)
            // The header names the contact once the chat has loaded it.
            rule.waitUntil(30_000) { rule.onAllNodesWithText("Dana", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
