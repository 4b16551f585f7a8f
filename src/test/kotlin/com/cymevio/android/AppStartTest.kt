package com.cymevio.android

import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.cymevio.android.StartTestSupport.awaitText
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The app starts as on a device, from PRVCApplication (Hilt component, boot in
 * onCreate) and the launcher activity MainActivity (splash, navigation host), and shows its first
 * screen. `mvn -B test -Dtest=AppStartTest` writes target/screenshots/app_start.png.
 */
class AppStartTest : AppFromStart() {

    @Test
    fun appStartsFromApplicationAndMainActivityAndShowsLogin() {
        val app = ApplicationProvider.getApplicationContext<PRVCApplication>()

        // The boot's effects: the four notification channels and the expiry sweep in WorkManager.
        val channels = (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notificationChannels.map { it.id }
        assertTrue(
            channels.containsAll(
                listOf(
                    PRVCApplication.CHANNEL_CALLS,
                    PRVCApplication.CHANNEL_MESSAGES,
                    PRVCApplication.CHANNEL_GENERAL,
                    PRVCApplication.CHANNEL_PRESENCE,
                )
            )
        )
        val sweep = WorkManager.getInstance(app).getWorkInfosForUniqueWork("expiration_sweep").get(10, TimeUnit.SECONDS)
        assertEquals(1, sweep.size)
        assertTrue(sweep.single().state == WorkInfo.State.ENQUEUED || sweep.single().state == WorkInfo.State.RUNNING)

        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // First run: Login asks for a new passcode.
            rule.awaitText("Create a passcode")
            rule.onNodeWithText("Create a passcode").assertIsDisplayed()
            rule.waitForIdle()
            scenario.onActivity { StartTestSupport.screenshot(it, "app_start") }
        }
    }
}
