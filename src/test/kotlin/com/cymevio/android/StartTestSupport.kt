package com.cymevio.android

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.PreferenceDataStoreSingletonDelegate
import androidx.work.impl.WorkManagerImpl
import com.cymevio.stubs.keystore.AndroidKeyStoreProvider
import java.io.File
import java.io.FileOutputStream

/**
 * Helpers for tests that run the app from its start: PRVCApplication (set with
 * `@Config(application = PRVCApplication::class)`) and MainActivity launched as the launcher does.
 */
object StartTestSupport {

    /** The AndroidKeyStore stand-in, as a JCA provider, with no keys left from an earlier test. */
    fun installKeystore() {
        AndroidKeyStoreProvider.install()
        AndroidKeyStoreProvider.forgetAllKeys()
    }

    /**
     * Robolectric gives every test a new application with new data folders but keeps the app's
     * classes, and with them their static state: what one test's app left there is dropped, so the
     * next test starts as a newly installed app.
     */
    fun resetApp() {
        resetWorkManager()
        resetDataStores()
        AndroidKeyStoreProvider.forgetAllKeys()
    }

    /**
     * WorkManager keeps its instance in static fields: the instance built from this test's
     * PRVCApplication is closed and dropped, so the next application initializes WorkManager with
     * its own configuration again.
     */
    private fun resetWorkManager() {
        val type = WorkManagerImpl::class.java
        for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
            val field = type.getDeclaredField(name).apply { isAccessible = true }
            (field.get(null) as WorkManagerImpl?)?.workDatabase?.close()
            field.set(null, null)
        }
    }

    /**
     * The app's `by preferencesDataStore(...)` properties keep the first DataStore they open (and
     * its data) in a static delegate: each is emptied, so the next application opens its own file.
     */
    private fun resetDataStores() {
        val holders = listOf(
            "com.cymevio.android.di.DataStoreModuleKt",
            "com.cymevio.android.data.repository.IdentityRotationToastDedupStoreImplKtKt",
            "com.cymevio.android.data.repository.VerificationToastDedupStoreImplKt",
        )
        for (holder in holders) {
            for (field in Class.forName(holder).declaredFields.filter { it.name.endsWith("\$delegate") }) {
                val delegate = field.apply { isAccessible = true }.get(null) as PreferenceDataStoreSingletonDelegate
                PreferenceDataStoreSingletonDelegate::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
            }
        }
    }

    fun ComposeTestRule.awaitText(text: String, timeoutMillis: Long = 30_000) {
        waitUntil(timeoutMillis) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    }

    fun ComposeTestRule.awaitTag(tag: String, timeoutMillis: Long = 30_000) {
        waitUntil(timeoutMillis) { onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * First run through the launched MainActivity: chooses and confirms [passcode], then waits
     * for Home.
     */
    fun ComposeTestRule.choosePasscode(passcode: String = "ABC123") {
        awaitText("Create a passcode")
        enterPasscode(passcode)
        awaitText("Confirm passcode")
        enterPasscode(passcode)
        awaitText("Add your first contact", timeoutMillis = 60_000)
    }

    /** Types into the login screen's hidden passcode field; six characters submit it. */
    fun ComposeTestRule.enterPasscode(passcode: String) {
        // As a user does: types once the field takes input again (enabled, the last entry cleared).
        val ready = hasSetTextAction() and isEnabled() and
            SemanticsMatcher.expectValue(SemanticsProperties.EditableText, AnnotatedString(""))
        waitUntil(30_000) { onAllNodes(ready).fetchSemanticsNodes().isNotEmpty() }
        // One key at a time: the screen clears the field as the sixth is handled.
        for (key in passcode) onNode(hasSetTextAction()).performTextInput(key.toString())
    }

    /** Draws the activity's window into target/screenshots/[name].png (needs NATIVE graphics). */
    fun screenshot(activity: Activity, name: String): File {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/screenshots/$name.png")
        out.parentFile!!.mkdirs()
        FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return out
    }
}
