/*
 * Checks openFileWithViewer against Robolectric's application: a file written under
 * filesDir/transfers must give true and one recorded ACTION_VIEW intent with a content URI and
 * read grant, and four other files must each give false. The ForgetFileProviderRoots rule clears
 * FileProvider's static root cache before and after, so the URI is built from this test's own
 * filesDir and not from roots cached by an earlier test.
 */
package com.cymevio.android.util

import android.app.Application
import android.content.Intent
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A received file opens in a viewer through the app's FileProvider
 * (com.cymevio.android.fileprovider, files-path transfers/); a path outside filesDir/transfers is
 * refused and starts nothing. The viewer app is the host's: Robolectric records the intent.
 */
@RunWith(RobolectricTestRunner::class)
class OpenSharedFileTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    @get:Rule
    val fileProviderRoots = ForgetFileProviderRoots()

    @Test
    fun receivedFileOpensThroughFileProviderAndOutsidePathsAreRefused() {
        val received = File(app.filesDir, "transfers/3f2a9c1b_report.pdf").apply {
            parentFile!!.mkdirs(); writeText("%PDF-1.4")
        }

        assertTrue(openFileWithViewer(app, received, "application/pdf"))
        // nextStartedActivity takes the recorded intent off the queue, so the null check at the
        // end sees only starts made by the refused calls.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content", intent.data!!.scheme)
        assertEquals("com.cymevio.android.fileprovider", intent.data!!.authority)
        // The URI path is the transfers folder plus the file name, with no trace of the absolute
        // filesDir location.
        assertEquals("/transfers/3f2a9c1b_report.pdf", intent.data!!.path)
        assertEquals("application/pdf", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        val outside = File(app.filesDir, "secrets.txt").apply { writeText("keys") }
        // Its written path begins with transfers/ but resolves to the same secrets.txt outside it,
        // and it must still be refused.
        val escaping = File(app.filesDir, "transfers/../secrets.txt")
        val staging = File(app.noBackupFilesDir, "send-staging/a.txt").apply { parentFile!!.mkdirs(); writeText("a") }
        // The last file lies inside transfers but does not exist, so a missing file gives false
        // too.
        for (file in listOf(outside, escaping, staging, File(app.filesDir, "transfers/missing.txt"))) {
            assertFalse(file.path, openFileWithViewer(app, file, null))
        }
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
