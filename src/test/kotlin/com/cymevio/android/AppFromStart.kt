package com.cymevio.android

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.cymevio.android.StartTestSupport.awaitTag
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Base of the tests that run the app as a device starts it: PRVCApplication, then MainActivity
 * launched by the test; [rule] finds the Compose content of whichever activity is showing.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = PRVCApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppFromStart {

    @get:Rule
    val rule = createEmptyComposeRule()

    companion object {
        /** The keystore stand-in goes in before the first application of the class boots. */
        @JvmStatic
        @BeforeClass
        fun installKeystore() = StartTestSupport.installKeystore()
    }

    @After
    fun tearDown() = StartTestSupport.resetApp()

    /** The text field inside the node tagged [tag]. */
    protected fun field(tag: String) = rule.onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag(tag)))

    /** Home's "+" opens Add contact, where [name] and [codeOrHash] are submitted. */
    protected fun openAddContact(name: String, codeOrHash: String) {
        rule.onNodeWithContentDescription("Add contact").performClick()
        rule.awaitTag("add_contact_code")
        field("add_contact_name").performTextInput(name)
        field("add_contact_code").performTextInput(codeOrHash)
        rule.onNodeWithTag("add_contact_submit").performClick()
    }

    /** Add contact has closed and Home lists [name]. */
    protected fun awaitHomeRow(name: String) = rule.waitUntil(30_000) {
        rule.onAllNodesWithTag("add_contact_code").fetchSemanticsNodes().isEmpty() &&
            rule.onAllNodesWithText(name).fetchSemanticsNodes().isNotEmpty()
    }
}
