package com.cymevio.android.twopeer

import androidx.test.core.app.ApplicationProvider
import com.cymevio.android.PRVCApplication
import com.cymevio.android.StartTestSupport
import org.junit.After
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Base of the tests between two users: Alice is the test's own PRVCApplication under Robolectric,
 * Bob the JVM's shared [PeerProcess], started as the class begins so that it boots alongside.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = PRVCApplication::class)
abstract class TwoUserTestBase {

    companion object {
        /** The keystore stand-in goes in before the first application of the class boots. */
        @JvmStatic
        @BeforeClass
        fun startBob() {
            StartTestSupport.installKeystore()
            PeerProcess.shared()
        }
    }

    @After
    fun resetApp() = StartTestSupport.resetApp()

    /** Bob, the peer device. */
    protected val bob: PeerProcess get() = PeerProcess.shared()

    /** Alice, this test's app. */
    protected fun alice(): Device = Device(ApplicationProvider.getApplicationContext())

    /** Alice and Bob as [TwoUsers.introduce] leaves them: each has verified the other. */
    protected fun introduce(): TwoUsers = TwoUsers.introduce(alice(), bob)
}
