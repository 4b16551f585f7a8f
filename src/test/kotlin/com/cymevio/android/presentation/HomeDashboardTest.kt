/*
 * Draws HomeScreenBoxContent on a HomeUiState held in Compose state, so a test can swap the state
 * after setContent and the body recomposes. Every callback only appends a tag to calls and changes
 * nothing. Where the real screen would update its state, the test does it by hand. Three contacts
 * cover the row cases: pinned and connected with two unread, unverified, and trusted but muted.
 */
package com.cymevio.android.presentation

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import com.cymevio.android.domain.model.Contact
import com.cymevio.android.domain.model.User
import com.cymevio.android.presentation.components.PRVCBackground
import com.cymevio.android.presentation.screens.home.ConnectionStatus
import com.cymevio.android.presentation.screens.home.ContactWithLastMessage
import com.cymevio.android.presentation.screens.home.HomeScreenBoxContent
import com.cymevio.android.presentation.screens.home.HomeUiState
import com.cymevio.android.presentation.screens.home.SearchBarScrollConnection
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

/**
 * The Home screen's body (HomeScreenBoxContent, as HomeScreen draws it) on a given HomeUiState:
 * the contact list, its banners and search, and the rows with their long-press actions. Every
 * callback is recorded.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class HomeDashboardTest {

    private val support = ComposeUiTestSupport()

    @get:Rule
    val rules: TestRule = support.rules

    /**
     * Each callback appends one entry such as "open:id" or "call:id:video". The last test compares
     * the whole list in order.
     */
    private val calls = mutableListOf<String>()
    /**
     * Held in mutableStateOf, so assigning state.value after showHome recomposes the content.
     */
    private val state = mutableStateOf(HomeUiState())

    /**
     * Trusted, with a relay key, connected, pinned and with an acknowledgement time. Its
     * voice-call button is the one clicked and recorded as call:dana:false.
     */
    private val dana = Contact(id = "dana", alias = "Dana", trusted = true, relayKey = "rk", connected = true, isPinned = true, lastAckReceivedAt = 1L)
    /**
     * Carries the unverified problem flag, which shows "Not verified yet" and disables its call
     * button.
     */
    private val eli = Contact(id = "eli", alias = "Eli", problems = Contact.PROBLEM_UNVERIFIED)
    /**
     * Trusted and with a relay key, but muted and not marked connected.
     */
    private val finn = Contact(id = "finn", alias = "Finn", trusted = true, relayKey = "rk", isMuted = true, lastAckReceivedAt = 1L)

    /**
     * Disconnected, with discovery unhealthy, so both banners show. Rows stay in list order: the
     * pinned contact first, then the unverified one, then the muted one.
     */
    private val listed = HomeUiState(
        contacts = listOf(ContactWithLastMessage(dana, 2), ContactWithLastMessage(eli, 0), ContactWithLastMessage(finn, 0)),
        currentUser = User(
            id = "me", instanceId = "i1", userCode = "ABCDEFGHJ", username = "User",
            userHash = "AB".repeat(32), publicKey = "pk", createdAt = 0L
        ),
        connectionStatus = ConnectionStatus.DISCONNECTED,
        networkStatus = "Wi-Fi",
        isDiscoveryHealthy = false,
    )

    /**
     * The remembered values hold the screen's local state: the search bar's visibility, which the
     * scroll connection drives, and the flags of the two delete dialogs. HomeScreenBoxContent
     * returns a function, which is invoked with the receiver that PRVCBackground's content lambda
     * provides.
     */
    private fun showHome() {
        support.composeRule.setContent {
            val uiState by state
            val snackbar = remember { SnackbarHostState() }
            val searchVisible = remember { mutableStateOf(true) }
            val scroll = remember { SearchBarScrollConnection(searchVisible) }
            val bulkDelete = remember { mutableStateOf(false) }
            val longPressDelete = remember { mutableStateOf(false) }
            PRVCTheme(darkTheme = true) {
                PRVCBackground {
                    HomeScreenBoxContent(
                        uiState = uiState,
                        onExitLongPressMode = { calls += "exitLongPress" },
                        onPinSelectedContacts = { calls += "pinSelected" },
                        onMuteSelectedContacts = { calls += "muteSelected" },
                        onMarkSelectedAsRead = { calls += "markRead" },
                        onSettingsClick = { calls += "settings" },
                        onAddContactClick = { calls += "addContact" },
                        showBulkDeleteDialog = bulkDelete,
                        snackbarHostState = snackbar,
                        searchBarScrollConnection = scroll,
                        onClearSearch = { calls += "clearSearch" },
                        onNewContactNameChanged = { calls += "name:$it" },
                        onNewContactCodeChanged = { calls += "code:$it" },
                        onClearInlineForm = { calls += "clearForm" },
                        onSubmitInlineContact = { calls += "submitInline" },
                        onContactClick = { calls += "open:$it" },
                        onDeleteContact = { calls += "delete:$it" },
                        onTogglePin = { calls += "pin:$it" },
                        onToggleMute = { calls += "mute:$it" },
                        onStartCall = { id, video -> calls += "call:$id:$video" },
                        onCallUnavailable = { calls += "unavailable" },
                        onEditCode = { calls += "edit:$it" },
                        onToggleContactSelection = { calls += "select:$it" },
                        onEnterLongPressMode = { calls += "longPress:$it" },
                        onLongPressToggleContact = { calls += "longPressTap:$it" },
                        codeExpirationDate = 0L,
                        onToggleSelectionMode = { calls += "selectionMode" },
                        onRefreshCode = { calls += "refreshCode" },
                        onShareClick = { calls += "share" },
                        isSearchBarVisible = searchVisible,
                        searchQuery = "",
                        onSearchQueryChanged = { calls += "query:$it" },
                        showLongPressDeleteDialog = longPressDelete,
                    )(this)
                }
            }
        }
    }

    @Test
    fun listWithBannersSearchAndRows() {
        state.value = listed
        showHome()
        val rule = support.composeRule

        rule.onNodeWithText("Disconnected").assertIsDisplayed()
        rule.onNodeWithText("Contact discovery is having trouble").assertIsDisplayed()
        rule.onNodeWithText("Dana").assertIsDisplayed()
        // The first contact's unread count of 2, shown on its row.
        rule.onNodeWithText("2").assertIsDisplayed()
        rule.onNodeWithText("Not verified yet").assertIsDisplayed()
        support.screenshot("home_list")

        // Voice call on the verified, online contact; the unverified contact's buttons are off.
        rule.onAllNodesWithContentDescription("Voice call")[0].performClick()
        // Call buttons follow list order. The first row's click is recorded as call:dana:false,
        // while the second row, the unverified contact, is disabled.
        rule.onAllNodesWithContentDescription("Voice call")[1].assertIsNotEnabled()
        rule.onNodeWithText("Dana").performClick()

        // Typing only reports the query. The list changes only when filteredContacts changes in
        // the state.
        rule.onNodeWithTag("home_search").performTextInput("Da")
        assertTrue(calls.toString(), "query:Da" in calls)

        // A search without matches offers to clear it.
        state.value = listed.copy(filteredContacts = emptyList())
        // An empty filteredContacts shows "No results" and a clear button wired to onClearSearch.
        rule.onNodeWithText("No results").assertIsDisplayed()
        rule.onNode(hasText("Clear search")).performClick()

        // Connected and healthy: both banners go away.
        state.value = listed.copy(connectionStatus = ConnectionStatus.CONNECTED, isDiscoveryHealthy = true)
        // waitForIdle lets the new state recompose before the nodes are counted.
        rule.waitForIdle()
        // Three voice-call nodes, one per row, and no node left with the disconnected text.
        rule.onAllNodesWithContentDescription("Voice call").assertCountEquals(3)
        assertEquals(0, rule.onAllNodes(hasText("Disconnected")).fetchSemanticsNodes().size)

        // containsAll does not check order, only that the call, the row click and the clear were
        // all recorded.
        assertTrue(calls.toString(), calls.containsAll(listOf("call:dana:false", "open:dana", "clearSearch")))
    }

    @Test
    fun noContactsShowsTheInlineAddForm() {
        state.value = listed.copy(contacts = emptyList())
        showHome()
        // An empty contact list shows the inline add form in place of rows.
        support.composeRule.onNodeWithText("Add your first contact").assertIsDisplayed()
        support.screenshot("home_empty")
    }

    @Test
    fun pinMuteDeleteFromRowsAndLongPress() {
        // Starts connected and healthy, with neither banner above the rows.
        state.value = listed.copy(connectionStatus = ConnectionStatus.CONNECTED, isDiscoveryHealthy = true)
        showHome()
        val rule = support.composeRule

        // Swipe to the end pins; swipe to the start asks before deleting.
        rule.onNodeWithText("Eli").performTouchInput { swipeRight() }
        // Lets the pin swipe settle before the next gesture starts.
        rule.waitForIdle()
        rule.onNodeWithText("Finn").performTouchInput { swipeLeft() }
        // A swipe to the start only opens the confirmation; the delete is recorded after the
        // dialog's Delete.
        rule.onNodeWithText("Delete contact?").assertIsDisplayed()
        rule.onNodeWithText("Delete").performClick()
        // Mute through the row's accessibility action.
        val mute = rule.onNodeWithText("Dana", useUnmergedTree = false).fetchSemanticsNode()
            .let { node -> generateSequence(node) { it.parent }.first { SemanticsActions.CustomActions in it.config } }
            .config[SemanticsActions.CustomActions].first { it.label == "Mute" }
        // The walk starts at the text node and climbs parents to the first node with custom
        // actions, then takes the one labelled Mute. The action runs on the UI thread once Compose
        // is idle, and it is recorded as mute:dana.
        rule.runOnIdle { mute.action() }

        // The long press only records longPress:dana, so the state switch below does what the real
        // screen would.
        rule.onNodeWithText("Dana").performTouchInput { longClick() }
        // Sets long-press mode and the selection by hand, because the callbacks change nothing.
        state.value = state.value.copy(isLongPressMode = true, selectedContactIds = setOf("dana"))
        rule.onNodeWithTag("long_press_bar").assertIsDisplayed()
        support.screenshot("home_long_press")
        // The match is limited to nodes inside the long-press bar, so a same-named node elsewhere
        // cannot be picked.
        rule.onNode(hasContentDescription("Pin") and hasAnyAncestor(hasTestTag("long_press_bar"))).performClick()
        rule.onNode(hasContentDescription("Mute") and hasAnyAncestor(hasTestTag("long_press_bar"))).performClick()
        // In long-press mode a row tap is reported as longPressTap rather than open.
        rule.onNodeWithText("Eli").performClick()
        // Close leaves long-press mode through onExitLongPressMode.
        rule.onNodeWithContentDescription("Close").performClick()

        // The full list in order: pin and delete from swipes, mute from the accessibility action,
        // then the long-press flow from start to close.
        assertEquals(
            listOf("pin:eli", "delete:finn", "mute:dana", "longPress:dana", "pinSelected", "muteSelected", "longPressTap:eli", "exitLongPress"),
            calls
        )
    }
}
