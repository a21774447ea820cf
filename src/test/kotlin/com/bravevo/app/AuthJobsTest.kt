package com.bravevo.app

import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthJobsTest : AppTestBase() {

    @Test fun startShowsSignInWithoutSessionAndHomeWithOne() {
        launch()
        waitFor("欢迎回来").assertIsDisplayed()
        scenario.close()
        signedIn("me@b.co")
        waitFor("你好，me@b.co").assertIsDisplayed()
        waitFor("me@b.co").assertIsDisplayed()
    }
}
