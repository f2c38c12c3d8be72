package de.elronex.timeclock.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.elronex.timeclock.data.api.ProfileDto
import de.elronex.timeclock.data.api.StateDto
import de.elronex.timeclock.ui.components.TcButton
import de.elronex.timeclock.ui.components.TcTextField
import de.elronex.timeclock.ui.model.ButtonVariant

@Composable
fun ProfileScreen(state: SettingsUiState, isTablet: Boolean, onSave: (String, String, Int, Double, Int) -> Unit) {
    val profile = state.profile
    var fullName by rememberSaveable { mutableStateOf("") }
    var stateId by rememberSaveable { mutableStateOf("") }
    var weekWorkdays by rememberSaveable { mutableStateOf("5") }
    var dailyHours by rememberSaveable { mutableStateOf("8.0") }
    var preferredTitleType by rememberSaveable { mutableStateOf(2) }
    // Fill the form from the loaded profile, falling back to the defaults for missing values
    LaunchedEffect(profile) {
        // While the profile is null the form keeps its defaults. The effect reruns whenever the
        // profile changes, which overwrites unsaved edits.
        profile?.let {
            fullName = it.fullName
            stateId = it.stateId.orEmpty()
            weekWorkdays = (it.weekWorkdays ?: 5).toString()
            dailyHours = (it.dailyHours ?: 8.0).toString()
            preferredTitleType = it.preferredTitleType ?: 2
        }
    }
    SettingsFrame(state) {
        ResponsiveSettings(isTablet) {
            FormCard("Persönliche Daten") {
                TcTextField("Name", fullName, { fullName = it })
                // Choosing "Kein Feiertagsland" sends null, which is stored as an empty string, so
                // an empty stateId means no state.
                StateDropdown(state.states, stateId, profile?.stateName) { stateId = it.orEmpty() }
                TcTextField("Arbeitstage pro Woche", weekWorkdays, { weekWorkdays = it }, placeholder = "5")
                TcTextField("Stunden pro Tag", dailyHours, { dailyHours = it }, placeholder = "8.0")
                TitleTypeDropdown(preferredTitleType) { preferredTitleType = it }
                TcButton("Speichern", variant = ButtonVariant.Primary) {
                    // Unparsable input falls back to the defaults, so "8,5" with a decimal comma
                    // saves 8.0 and an empty field saves 5 workdays.
                    onSave(fullName, stateId, weekWorkdays.toIntOrNull() ?: 5, dailyHours.toDoubleOrNull() ?: 8.0, preferredTitleType)
                }
            }
            ProfileDetails(profile)
        }
    }
}

@Composable
private fun TitleTypeDropdown(value: Int, onChange: (Int) -> Unit) {
    // The keys are the codes passed to onSave. mapOf keeps insertion order, so the menu lists them
    // 1 to 5.
    val labels = mapOf(1 to "Prof.", 2 to "Dr.", 3 to "Dr. Prof.", 4 to "Prof. Dr.", 5 to "Prof. Dr. Dr. h.c.")
    var expanded by remember { mutableStateOf(false) }
    Text("Anrede-Standard", style = MaterialTheme.typography.bodyMedium)
    Button(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) {
        // Codes outside 1..5 show "Dr.", the same as the default code 2.
        Text(labels[value] ?: "Dr.")
    }
    DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
        labels.forEach { (k, label) ->
            DropdownMenuItem(
                text = { Text(label) },
                onClick = { expanded = false; onChange(k) },
            )
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StateDropdown(
    states: List<StateDto>,
    selectedId: String,
    selectedName: String?,
    onChange: (String?) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    // The profile's stored state name takes precedence, and the id lookup in the list is used only
    // when that name is null.
    val label = selectedName ?: states.firstOrNull { it.id == selectedId }?.name ?: "Bitte wählen"
    // Tapping the anchor toggles the menu. Dismissing outside closes it through onDismissRequest.
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = !expanded }) {
        // The field is read-only and ignores typing, so the value changes only through the menu
        // items.
        TcTextField(
            label = "Feiertags-Bundesland",
            value = label,
            onValueChange = {},
            modifier = Modifier.menuAnchor().fillMaxWidth(),
            readOnly = true,
        )
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            DropdownMenuItem(text = { Text("Kein Feiertagsland") }, onClick = {
                expanded = false
                onChange(null)
            })
            states.forEach { stateDto ->
                DropdownMenuItem(text = { Text(stateDto.name) }, onClick = {
                    expanded = false
                    onChange(stateDto.id)
                })
            }
        }
    }
}

@Composable
private fun SettingsFrame(state: SettingsUiState, content: @Composable () -> Unit) {
    // Padding comes after verticalScroll, so the inset scrolls along with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Daten", style = MaterialTheme.typography.headlineSmall)
        state.message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The spinner sits above the content. The form stays visible and editable while loading.
        if (state.loading) {
            CircularProgressIndicator()
        }
        content()
    }
}

@Composable
private fun ResponsiveSettings(isTablet: Boolean, content: @Composable ColumnScope.() -> Unit) {
    if (isTablet) {
        // On tablets the content goes into a single weighted column inside a Row, so it fills the
        // full width.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                content = content,
            )
        }
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp), content = content)
    }
}

@Composable
private fun FormCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    ElevatedCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

@Composable
private fun ProfileDetails(profile: ProfileDto?) {
    ElevatedCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Profilgrund", style = MaterialTheme.typography.titleMedium)
            // A loaded profile whose abstract is null also shows the loading text, because the
            // null is only caught by the elvis; a blank abstract shows the placeholder.
            Text(profile?.`abstract`?.ifBlank { "Noch keine Profilbeschreibung vorhanden." } ?: "Lade Profil...")
            profile?.metadata?.forEach { item ->
                Text("${item.metaKey}: ${item.metaValue}", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
