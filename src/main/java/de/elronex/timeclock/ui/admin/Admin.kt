/*
 * Holds the admin area. AdminViewModel keeps holidays and users in one state and reloads both
 * after every change, while the two screens only read that state and hand input back through
 * callbacks. The admin check is made here on the client before loading, and a non-admin gets an
 * empty state.
 */
package de.elronex.timeclock.ui.admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import de.elronex.timeclock.data.api.ApiClient
import de.elronex.timeclock.data.api.HolidayDto
import de.elronex.timeclock.data.api.UserDto
import de.elronex.timeclock.ui.FormViewModel
import de.elronex.timeclock.ui.SectionTitle
import de.elronex.timeclock.ui.components.TcButton
import de.elronex.timeclock.ui.components.TcCard
import de.elronex.timeclock.ui.components.TcEmpty
import de.elronex.timeclock.ui.components.TcFeedback
import de.elronex.timeclock.ui.components.TcTextField
import de.elronex.timeclock.ui.components.TcTwoCards
import de.elronex.timeclock.ui.model.ButtonVariant
import de.elronex.timeclock.ui.settings.DataRow
import de.elronex.timeclock.ui.toIsoDate
import kotlinx.coroutines.flow.update

data class AdminUiState(
    val holidays: List<HolidayDto> = emptyList(),
    val users: List<UserDto> = emptyList(),
    val loading: Boolean = false,
    val message: String? = null,
    val error: String? = null
)

/**
 * Passes FormViewModel a copy function for loading, message and error; holidays and users change
 * only through reload.
 */
class AdminViewModel(client: ApiClient) :
    FormViewModel<AdminUiState>(AdminUiState(), { l, m, e -> copy(loading = l, message = m, error = e) }) {
    private val api = client.api

    /** Loads holidays and users for an admin; anyone else gets none. */
    fun loadAdminData(isAdmin: Boolean) {
        // Resetting to an empty state also drops any lists left from an earlier admin session.
        if (!isAdmin) return state.update { AdminUiState() }
        call { reload() }
    }

    /** A holiday on [date]; a blank [stateId] makes it count in every state. */
    fun createHoliday(date: String, name: String, stateId: String) {
        val day = date.toIsoDate()
        if (day == null || name.isBlank()) return fail("Bitte Datum (JJJJ-MM-TT) und Namen angeben.")
        // The date is normalized, so " 2024-10-03" is sent as "2024-10-03". A blank stateId
        // becomes null, which Gson's default settings leave out of the JSON body.
        val body = mapOf("date" to "$day", "name" to name.trim(), "stateId" to stateId.trim().ifEmpty { null })
        // The reload runs in the same call, so if it fails its error replaces the success text
        // even though the holiday was already sent.
        call("Feiertag gespeichert.") { api.createHoliday(body); reload() }
    }

    fun deleteHoliday(id: String) = call("Feiertag gelöscht.") { api.deleteHoliday(id); reload() }

    fun updateUserRole(userId: String, role: String) = call("Rolle geändert.") { api.updateUserRole(userId, mapOf("role" to role)); reload() }

    private suspend fun reload() {
        // Holidays are fetched before users, one after the other. If either fetch fails, the state
        // keeps both old lists.
        val holidays = api.holidays()
        val users = api.users()
        state.update { it.copy(holidays = holidays, users = users) }
    }
}

@Composable
fun HolidaysAdminScreen(state: AdminUiState, isTablet: Boolean, onCreate: (String, String, String) -> Unit, onDelete: (String) -> Unit) {
    // The form fields survive recomposition and are not cleared after saving.
    var date by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }
    var stateId by rememberSaveable { mutableStateOf("") }
    TcFeedback(state.loading, state.message, state.error)
    TcTwoCards(isTablet, { modifier ->
        TcCard(modifier) {
            SectionTitle("Feiertag anlegen")
            TcTextField("Datum", date, { date = it }, placeholder = "JJJJ-MM-TT")
            TcTextField("Name", name, { name = it })
            TcTextField("Bundesland", stateId, { stateId = it }, placeholder = "z. B. BY, leer für alle")
            TcButton("Feiertag speichern", variant = ButtonVariant.Primary) { onCreate(date, name, stateId) }
        }
    }, { modifier ->
        TcCard(modifier) {
            SectionTitle("Feiertage")
            if (state.holidays.isEmpty()) TcEmpty("Keine Feiertage vorhanden.")
            // The action of each row deletes the holiday by its id.
            state.holidays.forEach { DataRow("${it.date} ${it.name}", it.stateName ?: "Alle Bundesländer") { onDelete(it.id) } }
        }
    })
}

@Composable
fun RolesAdminScreen(state: AdminUiState, onUpdateRole: (String, String) -> Unit) {
    TcFeedback(state.loading, state.message, state.error)
    TcCard {
        SectionTitle("Benutzer und Rollen")
        state.users.forEach { user ->
            DataRow(user.fullName, "${user.email} · ${if (user.isAdmin) "Administrator" else "Mitarbeiter"}")
            TcButton(if (user.isAdmin) "Zum Mitarbeiter machen" else "Zum Administrator machen") {
                // The button always sends the opposite role: an admin becomes "user", anyone else
                // becomes "admin".
                onUpdateRole(user.id, if (user.isAdmin) "user" else "admin")
            }
        }
    }
}
