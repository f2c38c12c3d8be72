/*
 * Shared base for the UI tests. JUnit creates a new instance for each test, so each test gets its
 * own StubServer on a free port and an ApiClient pointed at it. app renders the whole
 * TimeClockApp, with new view models on that client, in a desktop test scene. The extension
 * functions find, wait for, click and type into nodes by their visible text. The server is stopped
 * after every test, so no data carries over.
 */
package de.elronex.timeclock

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runDesktopComposeUiTest
import de.elronex.timeclock.data.api.ApiClient
import de.elronex.timeclock.ui.TimeClockApp
import de.elronex.timeclock.ui.admin.AdminViewModel
import de.elronex.timeclock.ui.auth.AuthViewModel
import de.elronex.timeclock.ui.booking.BookingViewModel
import de.elronex.timeclock.ui.settings.SettingsViewModel
import de.elronex.timeclock.ui.time.TimeViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import stubs.StubServer

const val EMPLOYEE = "mitarbeiter@example.com"
const val ADMIN = "admin@example.com"

/** Runs TimeClockApp as Main joins it, against a fresh stub server, in a tall scene [width] wide. */
abstract class AppTest {
    val server = StubServer()
    /**
     * The port is only known once the server is running, because port 0 lets the system choose it.
     */
    val url = "http://127.0.0.1:${server.port}/api"
    val client = ApiClient(url)

    @After
    fun stopServer() = server.stop()

    /**
     * 5000 is the scene's height. ShellTest switches layouts by passing 600 instead of the default
     * 1000.
     */
    fun app(width: Int = 1000, block: ComposeUiTest.() -> Unit) = runDesktopComposeUiTest(width, 5000) {
        setContent { TimeClockApp(AuthViewModel(client), TimeViewModel(client), BookingViewModel(client), SettingsViewModel(client), AdminViewModel(client)) }
        block()
    }

    /** A second device of [email], to change the server's data behind the app's back. */
    fun device(email: String) = ApiClient(url).apply {
        // The login runs through a separate client, so the token belongs to that device and not to
        // the app.
        token = runBlocking { api.login(mapOf("email" to email, "password" to password(email))).token }
    }
}

/**
 * These must match the passwords the stub server gives its two seeded users.
 */
fun password(email: String) = if (email == ADMIN) "admin2024" else "zeit2024"

fun ComposeUiTest.count(text: String, substring: Boolean = false) = onAllNodesWithText(text, substring).fetchSemanticsNodes().size

fun ComposeUiTest.has(text: String, substring: Boolean = false) = count(text, substring) > 0

/**
 * Each wait gives up and fails the test after ten seconds.
 */
fun ComposeUiTest.waitFor(text: String, substring: Boolean = false) = waitUntil(timeoutMillis = 10_000) { has(text, substring) }

/**
 * Matches whole texts only, unlike the substring option of waitFor.
 */
fun ComposeUiTest.waitGone(text: String) = waitUntil(timeoutMillis = 10_000) { !has(text) }

/** Clicks the [index]th node showing [text]; on tablets the navigation comes first. */
fun ComposeUiTest.click(text: String, index: Int = 0) {
    waitFor(text)
    // a spinner that goes away moves what is below it
    waitUntil(timeoutMillis = 10_000) { onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
    // Fails when fewer than index + 1 nodes show exactly this text.
    onAllNodesWithText(text)[index].performClick()
    waitForIdle()
}

fun ComposeUiTest.type(label: String, value: String) {
    // Finds the field by its label. There must be exactly one editable node with that text, or
    // onNode fails. The field's whole content is replaced.
    onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)
}

fun ComposeUiTest.tryLogin(email: String, password: String) {
    type("E-Mail", email)
    type("Passwort", password)
    click("Anmelden")
}

fun ComposeUiTest.signIn(email: String, password: String = password(email)) {
    tryLogin(email, password)
    // the clock status, whose rows move the content down
    waitFor("Heute:")
}
