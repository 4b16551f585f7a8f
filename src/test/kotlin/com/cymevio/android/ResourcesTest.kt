package com.cymevio.android

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.util.TypedValue
import androidx.core.content.FileProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * Resources and manifest as the screens and services read them: aapt packs src/main/res and
 * src/main/AndroidManifest.xml with the ids of the checked-in R.java, and Robolectric loads them.
 *
 * Runs on a plain [Application], so it checks resources without the app's Hilt start-up.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcesTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun stringsTakeTheArgumentsTheirCallersPass() {
        assertEquals("com.cymevio.android", context.packageName)
        // LoginScreen: the record count (Int) and the lockout time (String)
        assertEquals("429 encrypted records", context.getString(R.string.login_subtitle_count, 429))
        assertEquals("Try again in 2:05", context.getString(R.string.login_lockout_try_again, "2:05"))
        // LoginScreenComposableSingletons: the passcode length
        assertEquals("Enter your 6-digit passcode", context.getString(R.string.login_passcode_hint, 6))
        // ChatHeaderView: the badge description wraps the connection label
        val label = context.getString(R.string.chat_connection_offline)
        assertEquals("Connection: Offline", context.getString(R.string.chat_badge_connection_status, label))
        // the login title is the app name
        assertEquals(context.getString(R.string.app_name), context.getString(R.string.login_title))
        // names the code uses that the first R.java lacked
        assertEquals("Save", context.getString(R.string.save))
        assertEquals("Refresh code", context.getString(R.string.edit_contact_sheet_refresh_code_button))
        assertEquals("Not enough space", context.getString(R.string.not_enough_space_title))
    }

    @Test
    fun lockoutPluralSelectsByCountAndFillsTheLong() {
        // LockoutBadge: pluralStringResource(R.plurals.login_lockout_seconds, seconds.toInt(), seconds)
        // with seconds a Long, then put into login_lockout_try_again
        val res = context.resources
        for ((seconds, expected) in listOf(1L to "1 second", 45L to "45 seconds")) {
            val time = res.getQuantityString(R.plurals.login_lockout_seconds, seconds.toInt(), seconds)
            assertEquals(expected, time)
            assertEquals("Try again in $expected", context.getString(R.string.login_lockout_try_again, time))
        }
        assertEquals(
            "3 messages could not be sent",
            res.getQuantityString(R.plurals.failed_messages_banner, 3, 3),
        )
    }

    @Test
    fun drawablesAndLauncherIconsLoad() {
        // ChatHeaderView's back icon (a 72 px PNG in drawable-xxhdpi, so 24 dp) and the notification small icon
        val back = context.getDrawable(R.drawable.ic_back)
        assertNotNull(back)
        val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, context.resources.displayMetrics)
        assertEquals(px.toInt(), back!!.intrinsicWidth)
        assertNotNull(context.getDrawable(R.drawable.ic_launcher_foreground))
        assertNotNull(context.getDrawable(R.mipmap.ic_launcher))
        assertNotNull(context.getDrawable(R.mipmap.ic_launcher_round))
        assertEquals("drawable/ic_back", context.resources.getResourceTypeName(R.drawable.ic_back) + "/" +
            context.resources.getResourceEntryName(R.drawable.ic_back))
    }

    @Test
    fun themesComeFromTheManifestAndTheSplashHandsOverToTheAppTheme() {
        val pm = context.packageManager
        assertEquals(R.style.Theme_PRVC_Chat_Android, context.applicationInfo.theme)
        val main = pm.getActivityInfo(ComponentName(context, "com.cymevio.android.MainActivity"), 0)
        assertEquals(R.style.Theme_PRVC_Splash, main.theme)
        assertEquals("Theme.PRVC.Splash", context.resources.getResourceEntryName(main.theme))

        // installSplashScreen() reads postSplashScreenTheme from the activity's theme
        val splash = context.resources.newTheme().apply { applyStyle(main.theme, true) }
        val post = TypedValue()
        assertTrue(splash.resolveAttribute(androidx.core.splashscreen.R.attr.postSplashScreenTheme, post, false))
        assertEquals(R.style.Theme_PRVC_Chat_Android, post.data)

        // the app theme has no action bar (content goes edge to edge) and a white window
        val app = context.resources.newTheme().apply { applyStyle(R.style.Theme_PRVC_Chat_Android, true) }
        val value = TypedValue()
        assertTrue(app.resolveAttribute(android.R.attr.windowActionBar, value, true))
        assertEquals(0, value.data)
        assertTrue(app.resolveAttribute(android.R.attr.windowBackground, value, false))
        assertEquals(R.color.white, value.data)
        assertEquals(0xFFFFFFFF.toInt(), context.getColor(R.color.white))
    }

    @Test
    fun manifestDeclaresTheCallServiceTypesAndTheFileProviders() {
        val pm = context.packageManager
        val service = pm.getServiceInfo(
            ComponentName(context, "com.cymevio.android.service.call.CallForegroundService"), 0,
        )
        assertEquals(
            ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL or
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA,
            service.foregroundServiceType,
        )
        assertNotNull(pm.resolveContentProvider("com.cymevio.android.auditorprovider", PackageManager.GET_META_DATA))

        // OpenFileRequest: a file under filesDir/transfers through "${packageName}.fileprovider"
        val file = File(File(context.filesDir, "transfers").apply { mkdirs() }, "note.txt").apply { writeText("x") }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        assertEquals("content://com.cymevio.android.fileprovider/transfers/note.txt", uri.toString())
    }
}
