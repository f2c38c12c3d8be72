package de.elronex.timeclock.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import de.elronex.timeclock.ui.components.TcButton
import de.elronex.timeclock.ui.components.TcTextField
import de.elronex.timeclock.ui.model.ButtonVariant

@Composable
fun TimewishScreen(state: SettingsUiState, isTablet: Boolean, onAdd: (Int, Int, Double?, String, String?) -> Unit, onDelete: (String) -> Unit) {
    // Fields hold raw strings so partial input such as "8." can be typed. rememberSaveable keeps
    // them across activity recreation.
    val weekday = rememberSaveable { mutableStateOf("1") }
    val type = rememberSaveable { mutableStateOf("1") }
    val hours = rememberSaveable { mutableStateOf("8.0") }
    val validFrom = rememberSaveable { mutableStateOf("") }
    val validTo = rememberSaveable { mutableStateOf("") }
    SettingsFrame(state) {
        ResponsiveSettings(isTablet) {
            FormCard(title = "Zeitwunsch eintragen") {
                TcTextField("Wochentag", weekday.value, { weekday.value = it }, placeholder = "1")
                TcTextField("Wunschtyp", type.value, { type.value = it }, placeholder = "1")
                TcTextField("Stunden", hours.value, { hours.value = it }, placeholder = "8.0")
                TcTextField("Gültig ab", validFrom.value, { validFrom.value = it }, placeholder = "YYYY-MM-DD")
                TcTextField("Gültig bis", validTo.value, { validTo.value = it }, placeholder = "YYYY-MM-DD")
                TcButton("Zeitwunsch speichern", variant = ButtonVariant.Primary) {
                    // Unparsable weekday or type falls back to 1, so "x" sends 1. Unparsable hours
                    // send null. A blank end date becomes null, while the start date is passed as
                    // typed, even when blank.
                    onAdd(
                        weekday.value.toIntOrNull() ?: 1,
                        type.value.toIntOrNull() ?: 1,
                        hours.value.toDoubleOrNull(),
                        validFrom.value,
                        validTo.value.ifBlank { null }
                    )
                }
            }
            ListCard(title = "Zeitwünsche", items = state.timewishes) { TimewishRow(it, onDelete) }
        }
    }
}

@Composable
fun InviteScreen(state: SettingsUiState, isTablet: Boolean, onSend: (String) -> Unit) {
    val email = rememberSaveable { mutableStateOf("") }
    SettingsFrame(state) {
        ResponsiveSettings(isTablet) {
            FormCard(title = "Einladen") {
                TcTextField("E-Mail", email.value, { email.value = it }, placeholder = "name@example.com")
                TcButton("Einladung senden", variant = ButtonVariant.Primary) {
                    // A blank address is ignored. The field is cleared only after onSend is
                    // called, so the text stays when nothing is sent.
                    if (email.value.isNotBlank()) {
                        onSend(email.value)
                        email.value = ""
                    }
                }
            }
            ListCard(title = "Einladungen", items = state.invites) { InviteRow(it) }
        }
    }
}
