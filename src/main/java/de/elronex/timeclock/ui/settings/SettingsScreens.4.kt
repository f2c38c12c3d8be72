package de.elronex.timeclock.ui.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import de.elronex.timeclock.ui.components.TcButton
import de.elronex.timeclock.ui.components.TcTextField
import de.elronex.timeclock.ui.model.ButtonVariant
import de.elronex.timeclock.ui.theme.TcColors

@Composable
fun PermissionsScreen(
    state: SettingsUiState,
    isTablet: Boolean,
    onAdd: (String) -> Unit,
    onDelete: (String) -> Unit,
) {
    // Saveable state keeps a half-typed address across configuration changes such as rotation.
    val email = rememberSaveable { mutableStateOf("") }
    SettingsFrame(state = state) {
        ResponsiveSettings(isTablet = isTablet) {
            FormCard(title = "Zugriff hinzufügen") {
                TcTextField(
                    label = "E-Mail",
                    value = email.value,
                    onValueChange = { email.value = it },
                    placeholder = "name@example.com",
                )
                TcButton(
                    text = "Zugriff speichern",
                    variant = ButtonVariant.Primary,
                    onClick = {
                        if (email.value.isNotBlank()) {
                            // Passes the text exactly as typed, without trimming. Only
                            // whitespace-only or empty input is held back by the check above.
                            onAdd(email.value)
                            // Clears the field only after a successful hand-off, so a blank press
                            // leaves the input untouched.
                            email.value = ""
                        }
                    },
                )
            }
            ListCard(title = "Aktuelle Zugriffe", list = state.watchers) { watcher ->
                WatcherRow(watcher, onDelete)
            }
        }
    }
}

@Composable
private fun TitleTypeDropdown(
    value: Int,
    onValueChange: (Int) -> Unit,
) {
    // Saved too, so an open menu stays open after recreation.
    var expanded by rememberSaveable { mutableStateOf(false) }
    FieldLabel("Anzeige in Seitentitel")
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        TcButton(
            text = titleTypeLabel(value),
            modifier = Modifier.fillMaxWidth(),
            variant = ButtonVariant.Default,
            onClick = { expanded = true },
        )
        // Offers the type values 0 through 7 inclusive, so eight entries. Picking one reports it
        // and closes the menu in the same click.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            (0..7).forEach { type ->
                DropdownMenuItem(
                    text = { Text(titleTypeLabel(type), color = TcColors.text) },
                    onClick = {
                        onValueChange(type)
                        expanded = false
                    },
                )
            }
        }
    }
}
