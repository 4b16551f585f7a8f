package com.cymevio.android

import androidx.compose.ui.test.junit4.createEmptyComposeRule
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
}
