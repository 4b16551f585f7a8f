package com.cymevio.android

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.cymevio.android.StartTestSupport.awaitTag
import com.cymevio.android.StartTestSupport.awaitText
import com.cymevio.android.StartTestSupport.choosePasscode
import com.cymevio.android.domain.model.Contact
import com.cymevio.android.domain.repository.ContactRepository
import com.cymevio.android.util.InstanceCode
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.robolectric.shadows.ShadowLooper

/**
 * The Home contact list and its row actions from the app's start, through HomeViewModel and the
 * contact store: the list is searched by name, the long-press bar mutes a contact, a swipe to the
 * end pins one (listed first) and unpins it, a swipe to the start deletes one and the long-press
 * bar deletes the rest.
 */
class HomeContactsTest : AppFromStart() {

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun contactsAreMutedSearchedPinnedAndDeletedOnHome() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.choosePasscode()
            val codes = mapOf("Dana" to "DDDDDDDDD", "Eli" to "EEEEEEEEE", "Finn" to "FFFFFFFFF")
            codes.forEach { (name, code) ->
                openAddContact(name, code)
                awaitHomeRow(name)
            }
            val store = singletonOf(ApplicationProvider.getApplicationContext<PRVCApplication>().generatedComponent(), ContactRepository::class.java)
            fun stored(name: String): Contact? = runBlocking { store.getContact(InstanceCode.generateHash(codes.getValue(name))) }

            // On the name, away from the row's call buttons.
            rule.onNodeWithText("Dana").performTouchInput { longClick(centerLeft + Offset(width / 4f, 0f)) }
            rule.awaitTag("long_press_bar")
            scenario.onActivity { StartTestSupport.screenshot(it, "home_long_press_bar") }
            rule.onNode(hasContentDescription("Mute") and hasAnyAncestor(hasTestTag("long_press_bar"))).performClick()
            // Muting ends the long-press mode.
            rule.waitUntil(10_000) { stored("Dana")!!.isMuted && rule.onAllNodesWithTag("long_press_bar").fetchSemanticsNodes().isEmpty() }

            rule.onNodeWithTag("home_search").performTextInput("Da")
            rule.waitUntil(10_000) { shown("Dana") && !shown("Eli") && !shown("Finn") }
            rule.onNodeWithTag("home_search").performTextClearance()
            rule.waitUntil(10_000) { shown("Eli") && shown("Finn") }

            // Home's order top to bottom: a pinned contact comes first, unpinned it goes back in alias order.
            fun order() = codes.keys.sortedBy { rule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
            rule.onNodeWithText("Eli").performTouchInput { swipeRight() }
            rule.waitUntil(10_000) { stored("Eli")!!.isPinned && order() == listOf("Eli", "Dana", "Finn") }
            rule.onNodeWithText("Eli").performTouchInput { swipeRight() }
            rule.waitUntil(10_000) { !stored("Eli")!!.isPinned && order() == listOf("Dana", "Eli", "Finn") }

            // The repository resumes on the main looper, which waitUntil alone does not run.
            fun deleted(vararg names: String) = ShadowLooper.idleMainLooper().let { names.all { stored(it) == null } }
            rule.onNodeWithText("Finn").performTouchInput { swipeLeft() }
            rule.onNodeWithText("Delete").performClick()
            rule.waitUntil(10_000) { deleted("Finn") && !shown("Finn") }

            rule.onNodeWithText("Dana").performTouchInput { longClick(centerLeft + Offset(width / 4f, 0f)) }
            rule.onNodeWithText("Eli").performClick()
            rule.onNode(hasContentDescription("Delete") and hasAnyAncestor(hasTestTag("long_press_bar"))).performClick()
            rule.onNodeWithText("Delete").performClick()
            rule.waitUntil(10_000) { deleted("Dana", "Eli") }
            rule.awaitText("Add your first contact")
        }
    }
}
