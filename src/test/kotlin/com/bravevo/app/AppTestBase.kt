/*
 * Shared setup for the UI tests. Each test gets a fresh MockWebServer whose URL the app reads from
 * a system property. Helpers launch MainActivity signed out or with a stored session, queue
 * replies, read recorded requests and act on Compose nodes. Replies must be queued before the
 * action that sends the request, because MockWebServer hands them out in order.
 */
package com.bravevo.app

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.Rule
import java.util.concurrent.TimeUnit

/** Starts MainActivity as the app does, against a MockWebServer named by bravevo.supabase.url. */
abstract class AppTestBase {
    /**
     * An empty rule, because launch() starts the activity itself through ActivityScenario.
     */
    @get:Rule val rule = createEmptyComposeRule()
    val server = MockWebServer()
    lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun startServer() {
        // Each test has a new Application; lifecycle's AndroidViewModelFactory keeps the first in a static.
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        server.start()
        // The property must be set before launch(). trimEnd drops the trailing slash of
        // server.url("/"), so appending paths such as /auth/v1/otp does not produce a double
        // slash.
        System.setProperty("bravevo.supabase.url", server.url("/").toString().trimEnd('/'))
    }

    @After fun stopServer() {
        // Some tests never launch, for example the ImageUtil test, so closing is skipped when
        // scenario was never set.
        if (::scenario.isInitialized) scenario.close()
        System.clearProperty("bravevo.supabase.url")
        server.shutdown()
    }

    fun launch(session: StoredSession? = null) {
        // The session is written before launch, so the app starts already signed in.
        session?.let { SessionStore(ApplicationProvider.getApplicationContext()).write(it) }
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    fun stored() = SessionStore(ApplicationProvider.getApplicationContext()).read()

    /**
     * The default expiry is one hour ahead. The username is left empty, so the home screen greets
     * by email. The refresh test passes 30 s to start with a session near expiry.
     */
    fun signedIn(email: String = "a@b.co", expiresIn: Long = 3_600_000) =
        launch(StoredSession("old-at", "old-rt", System.currentTimeMillis() + expiresIn, email, ""))

    fun reply(code: Int, body: String) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    /**
     * A token reply with expires_in 3600, a refresh token and user metadata. name becomes the
     * username the home screen greets with.
     */
    fun tokens(email: String, name: String = "", access: String = "at") = reply(200,
        """{"access_token":"$access","token_type":"bearer","expires_in":3600,"refresh_token":"rt",
           "user":{"id":"u1","email":"$email","user_metadata":{"username":"$name"}}}""")

    /**
     * Waits up to 5 s. If no request arrived, !! throws and the test fails.
     */
    fun taken(): RecordedRequest = server.takeRequest(5, TimeUnit.SECONDS)!!

    fun type(label: String, text: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)

    /** The last node with this text: the submit button rather than the tab of the same name. */
    fun click(text: String) = rule.onAllNodes(hasText(text)).onLast().performClick()

    fun waitFor(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        // Polls for up to 10 s, because replies arrive on a background thread and the UI updates
        // later. substring allows partial matches such as a banner ending in the email.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
        return rule.onNode(hasText(text, substring))
    }
}
