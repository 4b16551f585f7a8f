package com.cymevio.android

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextInput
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
     * WorkManager keeps its instance in static fields, while Robolectric gives every test a new
     * application with new data folders: the instance built from this test's PRVCApplication is
     * closed and dropped, so the next application initializes WorkManager with its own
     * configuration again.
     */
    fun resetWorkManager() {
        val type = WorkManagerImpl::class.java
        for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
            val field = type.getDeclaredField(name).apply { isAccessible = true }
            (field.get(null) as WorkManagerImpl?)?.workDatabase?.close()
            field.set(null, null)
        }
    }

    fun ComposeTestRule.awaitText(text: String, timeoutMillis: Long = 30_000) {
        waitUntil(timeoutMillis) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    }

    fun ComposeTestRule.awaitTag(tag: String, timeoutMillis: Long = 30_000) {
        waitUntil(timeoutMillis) { onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Types into the login screen's hidden passcode field; six characters submit it. */
    fun ComposeTestRule.enterPasscode(passcode: String) {
        onNode(hasSetTextAction()).performTextInput(passcode)
        waitForIdle()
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
