package com.cymevio.android.presentation

import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.WindowManagerGlobal
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.robolectric.Shadows.shadowOf

/**
 * Compose UI tests on Robolectric: the rule launches a plain [ComponentActivity], which the app's
 * manifest does not declare (Robolectric reads src/main/AndroidManifest.xml, and ui-test-manifest's
 * entry is never merged into it). So an outer rule registers the activity with Robolectric's
 * package manager before the compose rule starts it.
 */
class ComposeUiTestSupport {
    val composeRule: AndroidComposeTestRule<*, ComponentActivity> = createAndroidComposeRule<ComponentActivity>()

    val rules: TestRule = RuleChain.outerRule(RegisterComponentActivity()).around(composeRule)

    /**
     * Waits for [condition], running the main looper's posted work (view-model coroutines)
     * meanwhile, and compose frames too where the test drives the clock itself
     * (`mainClock.autoAdvance = false`, for screens that animate without end).
     */
    fun until(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        composeRule.waitUntil(timeoutMs) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (!composeRule.mainClock.autoAdvance) composeRule.mainClock.advanceTimeBy(32)
            condition()
        }
    }

    /** Whether some node shows [text]. */
    fun textShown(text: String): Boolean = composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Draws the activity's window into target/screenshots/[name].png (needs
     * `@GraphicsMode(NATIVE)`). The window is copied with PixelCopy, which Robolectric renders
     * through its hardware renderer as a device does: on that canvas haze blurs with a
     * RenderEffect, where a software canvas would send it to RenderScript, whose surfaces
     * Robolectric lacks. Dialogs and bottom sheets are windows of their own: every other window is
     * drawn over it, in the order they were added.
     */
    fun screenshot(name: String): File {
        composeRule.waitForIdle()
        val root = composeRule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        var copied = -1
        PixelCopy.request(composeRule.activity.window, bitmap, { copied = it }, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        check(copied == PixelCopy.SUCCESS) { "PixelCopy of the window failed: $copied" }
        val canvas = Canvas(bitmap)
        val windows = WindowManagerGlobal.getInstance()
        val windowsOnTop = windows.viewRootNames.map { windows.getRootView(it) }.filter { it !== root }
        windowsOnTop.forEach { view ->
            val location = IntArray(2)
            view.getLocationOnScreen(location)
            canvas.save()
            canvas.translate(location[0].toFloat(), location[1].toFloat())
            view.draw(canvas)
            canvas.restore()
        }
        val out = File("target/screenshots/$name.png")
        out.parentFile!!.mkdirs()
        FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return out
    }

    private class RegisterComponentActivity : ExternalResource() {
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<android.content.Context>()
            shadowOf(context.packageManager)
                .addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }
}
