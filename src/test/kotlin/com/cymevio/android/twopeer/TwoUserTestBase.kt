package com.cymevio.android.twopeer

import androidx.test.core.app.ApplicationProvider
import com.cymevio.android.PRVCApplication
import com.cymevio.android.StartTestSupport
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Base of the tests between two users: Alice is the test's own PRVCApplication under Robolectric,
 * Bob a [PeerProcess] of the class's own, started as the class begins so that it boots alongside
 * (a peer that has met several users in a row does not always verify the next one).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = PRVCApplication::class)
abstract class TwoUserTestBase {

    companion object {
        /** The keystore stand-in goes in before the first application of the class boots. */
        private var peer: PeerProcess? = null

        @JvmStatic
        @BeforeClass
        fun startBob() {
            StartTestSupport.installKeystore()
            peer = PeerProcess.start()
        }

        @JvmStatic
        @AfterClass
        fun stopBob() {
            peer?.close()
            peer = null
        }
    }

    @After
    fun resetApp() = StartTestSupport.resetApp()

    /** Bob, the peer device. */
    protected val bob: PeerProcess get() = peer!!

    /** Alice, this test's app. */
    protected fun alice(): Device = Device(ApplicationProvider.getApplicationContext())

    /** Alice and Bob as [TwoUsers.introduce] leaves them: each has verified the other. */
    protected fun introduce(): TwoUsers = TwoUsers.introduce(alice(), bob)
}
