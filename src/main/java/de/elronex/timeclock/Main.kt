/*
 * Starts the desktop app by building one ApiClient and sharing it among all five view models, so
 * the token set at sign-in applies to every area's calls. Closing the window ends the application.
 */
package de.elronex.timeclock

import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import de.elronex.timeclock.data.api.ApiClient
import de.elronex.timeclock.ui.TimeClockApp
import de.elronex.timeclock.ui.admin.AdminViewModel
import de.elronex.timeclock.ui.auth.AuthViewModel
import de.elronex.timeclock.ui.booking.BookingViewModel
import de.elronex.timeclock.ui.settings.SettingsViewModel
import de.elronex.timeclock.ui.time.TimeViewModel

fun main() {
    // The JVM property timeclock.api, if set, wins over the BuildConfig default.
    val client = ApiClient(System.getProperty("timeclock.api") ?: BuildConfig.API_BASE_URL)
    val auth = AuthViewModel(client)
    val time = TimeViewModel(client)
    val booking = BookingViewModel(client)
    val settings = SettingsViewModel(client)
    val admin = AdminViewModel(client)
    application {
        Window(onCloseRequest = ::exitApplication, title = "TimeClock") {
            TimeClockApp(auth, time, booking, settings, admin)
        }
    }
}
