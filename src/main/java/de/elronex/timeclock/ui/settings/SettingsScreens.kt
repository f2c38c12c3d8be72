/*
 * Settings screens built with Jetpack Compose, covering the profile, password change, time wishes,
 * invitations and access permissions. Each public screen keeps its form fields in rememberSaveable
 * state and reads everything else from a SettingsUiState it never changes. It wraps its content in
 * SettingsFrame, which shows the heading, status message, error and loading spinner, and then in
 * ResponsiveSettings. Inside, a FormCard holds the inputs and a ListCard renders one DataRow per
 * loaded item. The screens perform no I/O themselves: on a button press they parse the text
 * fields, apply fixed fallbacks, and hand the values to the caller's callbacks.
 */
package de.elronex.timeclock.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.elronex.timeclock.data.api.InvitationDto
import de.elronex.timeclock.data.api.ProfileDto
import de.elronex.timeclock.data.api.StateDto
import de.elronex.timeclock.data.api.TimewishDto
import de.elronex.timeclock.data.api.WatcherDto
import de.elronex.timeclock.ui.components.TcButton
import de.elronex.timeclock.ui.components.TcCard
import de.elronex.timeclock.ui.components.TcTextField
import de.elronex.timeclock.ui.model.ButtonVariant
import de.elronex.timeclock.ui.theme.TcColors
import de.elronex.timeclock.ui.theme.TcRadius
import de.elronex.timeclock.ui.theme.TcSpacing

/**
 * onSave receives, in order: name, state id, workdays per week, hours per day and preferred title
 * type. The form values are held as strings so partial input such as "8," can be typed, and they
 * are parsed only when the save button is pressed.
 */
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
                // The profile's stored state name is passed as selectedName, and StateDropdown's
                // label prefers it over the name looked up from stateId.
                StateDropdown(state.states, stateId, profile?.stateName) { stateId = it.orEmpty() }
                TcTextField("Arbeitstage pro Woche", weekWorkdays, { weekWorkdays = it }, placeholder = "5")
                TcTextField("Stunden pro Tag", dailyHours, { dailyHours = it }, placeholder = "8.0")
                // The title type starts at 2, and TitleTypeDropdown also shows the label of key 2
                // for unknown values, so both defaults agree.
                TitleTypeDropdown(preferredTitleType) { preferredTitleType = it }
                TcButton("Speichern", variant = ButtonVariant.Primary) {
                    // A decimal comma is read as a point. Unparsable input falls back to the defaults, so it
                    // saves 8.0 and an empty field saves 5 workdays.
                    onSave(fullName, stateId, weekWorkdays.toIntOrNull() ?: 5, dailyHours.replace(',', '.').toDoubleOrNull() ?: 8.0, preferredTitleType)
                }
            }
            ProfileDetails(profile)
        }
    }
}

@Composable
private fun TitleTypeDropdown(value: Int, onChange: (Int) -> Unit) {
    // mapOf keeps insertion order, so the menu lists types 1 to 5 in that order. A value outside
    // 1..5 shows "Dr." on the button but is not changed until the user picks an entry.
    val labels = mapOf(1 to "Prof.", 2 to "Dr.", 3 to "Dr. Prof.", 4 to "Prof. Dr.", 5 to "Prof. Dr. Dr. h.c.")
    var expanded by remember { mutableStateOf(false) }
    Text("Anrede-Standard", style = MaterialTheme.typography.bodyMedium)
    Button(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) {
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
    // The label is chosen by falling through three cases. With selectedName null, selectedId "X"
    // and a state whose id is "X", that state's name is shown. With no match, or with an empty
    // selectedId, the prompt "Bitte wählen" is shown.
    val label = selectedName ?: states.firstOrNull { it.id == selectedId }?.name ?: "Bitte wählen"
    // Tapping the anchor toggles expanded. menuAnchor on the text field is what positions the menu
    // beneath it.
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = !expanded }) {
        TcTextField(
            label = "Feiertags-Bundesland",
            value = label,
            onValueChange = {},
            modifier = Modifier.menuAnchor().fillMaxWidth(),
            readOnly = true,
        )
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // This entry is always listed first, before the loaded states. If states is empty, it
            // is the only choice.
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
    // TcScaffold's content column scrolls, so this column does not scroll itself.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Daten", style = MaterialTheme.typography.headlineSmall)
        // Message, error and spinner are independent, so all three can appear at once, stacked
        // above the screen content in this order.
        state.message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (state.loading) {
            CircularProgressIndicator()
        }
        // The content sits below the status lines and inherits the 12 dp vertical spacing of this
        // column.
        content()
    }
}

// On tablets the settings content sits in a weighted column inside a full-width row;
// otherwise it is laid out as a plain column.
@Composable
private fun ResponsiveSettings(
    isTablet: Boolean,
    content: @Composable ColumnScope.() -> Unit,
) {
    if (isTablet) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(TcSpacing.xl),
            verticalAlignment = Alignment.Top,
        ) {
            // The row holds just this one weighted column, so it takes the row's full width.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(TcSpacing.lg),
                content = content,
            )
        }
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(TcSpacing.lg), content = content)
    }
}

@Composable
private fun FormCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    TcCard {
        SectionTitle(title)
        // Only the fields get md spacing. The title keeps its own bottom padding from
        // SectionTitle.
        Column(verticalArrangement = Arrangement.spacedBy(TcSpacing.md), content = content)
    }
}

@Composable
private fun <T> ListCard(
    title: String,
    items: List<T>,
    row: @Composable (T) -> Unit,
) {
    TcCard {
        SectionTitle(title)
        // Rows are emitted eagerly with forEach rather than a lazy list, so every item is
        // composed. An empty list leaves only the title.
        items.forEach { item -> row(item) }
    }
}

@Composable
private fun ProfileDetails(dto: ProfileDto?) {
    TcCard {
        SectionTitle("Konto")
        // A null profile, for example before loading finishes, shows "-" for every entry, as does
        // any single missing value.
        Detail("E-Mail", dto?.email ?: "-")
        Detail("Bundesland", dto?.stateName ?: "-")
        Detail("Wochenarbeitstage", dto?.weekWorkdays?.toString() ?: "-")
        Detail("Tagesstunden", dto?.dailyHours?.toString() ?: "-")
    }
}

@Composable
private fun TimewishRow(dto: TimewishDto, onDelete: (String) -> Unit) {
    // Missing names fall back to the numeric codes. For example, day 3, wishtype 2 and hours null
    // with no dates give "Tag 3" and "Typ 2 - 0.0 h - - bis -".
    DataRow(
        "${dto.dayName ?: "Tag ${dto.day}"}",
        "${dto.wishtypeName ?: "Typ ${dto.wishtype}"} - ${dto.hours ?: 0.0} h - ${dto.startDate ?: "-"} bis ${dto.endDate ?: "-"}",
        remember(onDelete, dto) { { onDelete(dto.id) } }
    )
}

@Composable
internal fun InviteRow(dto: InvitationDto) {
    // No onDelete is passed, so invitation rows never show a delete button.
    DataRow(
        dto.email,
        "${dto.status ?: "offen"} - gültig bis ${dto.expiresAt ?: "-"}"
    )
}

@Composable
private fun WatcherRow(dto: WatcherDto, onDelete: (String) -> Unit) {
    DataRow(
        dto.email,
        "Seit ${dto.createdAt ?: "-"}",
        remember(onDelete, dto) { { onDelete(dto.id) } }
    )
}

@Composable
internal fun DataRow(title: String, details: String, onDelete: (() -> Unit)? = null) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(TcColors.background, RoundedCornerShape(TcRadius.medium))
            .border(1.dp, TcColors.border, RoundedCornerShape(TcRadius.medium))
            .padding(TcSpacing.md),
        horizontalArrangement = Arrangement.spacedBy(TcSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted text column takes all the width the button leaves, so the button sits at
        // the row's end and long text wraps instead of pushing it off-screen.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = TcColors.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(details, color = TcColors.textMuted, fontSize = 13.sp)
        }
        if (onDelete != null) {
            TcButton(text = "Löschen", variant = ButtonVariant.Danger, onClick = onDelete)
        }
    }
}

@Composable
private fun SectionTitle(title: String) {
    Text(title, color = TcColors.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = TcSpacing.sm))
}

@Composable
private fun FieldLabel(label: String) {
    Text(label, color = TcColors.text, fontSize = 14.sp, fontWeight = FontWeight.Medium)
}

@Composable
private fun Detail(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, color = TcColors.textMuted, fontSize = 14.sp)
        Text(value, color = TcColors.text, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}

// Submits the profile form; a blank e-mail is sent as null, unparsable numbers
// fall back to 5 workdays per week and 8 hours per day.
private fun profileSubmit(
    onSave: (String, String?, Int, Double, Int) -> Unit,
    name: MutableState<String>,
    email: MutableState<String>,
    weeklyDays: MutableState<String>,
    hoursPerDay: MutableState<String>,
    vacationDays: MutableState<Int>,
) {
    // The fifth argument is passed through as an Int without parsing, unlike the two numeric text
    // fields before it.
    onSave(
        profileName(name),
        profileEmail(email).takeIf { it.isNotBlank() },
        profileWeeklyDays(weeklyDays).toIntOrNull() ?: 5,
        profileHoursPerDay(hoursPerDay).toDoubleOrNull() ?: 8.0,
        profileVacationDays(vacationDays),
    )
}

@Composable
fun PasswordScreen(state: SettingsUiState, onChange: (String, String, String) -> Unit) {
    // Each field is a separate saveable MutableState and is read and written only through the
    // small helpers below.
    val current = rememberSaveable { mutableStateOf("") }
    val new = rememberSaveable { mutableStateOf("") }
    val repeat = rememberSaveable { mutableStateOf("") }
    SettingsFrame(state) {
        FormCard("Passwort ändern") {
            val currentValue = passwordCurrent(current)
            TcTextField(
                "Aktuelles Passwort",
                currentValue,
                { setPasswordCurrent(current, it) },
                secure = true,
            )
            val newValue = passwordNew(new)
            TcTextField(
                "Neues Passwort",
                newValue,
                { setPasswordNew(new, it) },
                secure = true,
            )
            // There is no check here that the new and repeated passwords match. All three values
            // are passed exactly as typed.
            val repeatValue = passwordRepeat(repeat)
            TcTextField(
                "Neues Passwort wiederholen",
                repeatValue,
                { setPasswordRepeat(repeat, it) },
                secure = true,
            )
            TcButton(
                "Passwort ändern",
                variant = ButtonVariant.Primary,
                onClick = {
                    onChange(passwordCurrent(current), passwordNew(new), passwordRepeat(repeat))
                    setPasswordCurrent(current, "")
                    setPasswordNew(new, "")
                    setPasswordRepeat(repeat, "")
                },
            )
        }
    }
}

/**
 * These helpers only read or write state.value. Reading during composition makes the screen
 * recompose when the field changes.
 */
private fun passwordCurrent(state: MutableState<String>): String = state.value

private fun passwordNew(state: MutableState<String>): String = state.value

private fun passwordRepeat(state: MutableState<String>): String = state.value

private fun setPasswordCurrent(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPasswordNew(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPasswordRepeat(state: MutableState<String>, value: String) {
    state.value = value
}

private fun profileName(state: MutableState<String>): String = state.value

private fun profileEmail(state: MutableState<String>): String = state.value

private fun profileWeeklyDays(state: MutableState<String>): String = state.value

private fun profileHoursPerDay(state: MutableState<String>): String = state.value

private fun profileVacationDays(state: MutableState<Int>): Int = state.value

@Composable
fun TimewishScreen(state: SettingsUiState, isTablet: Boolean, onAdd: (Int, Int, Double?, String, String?) -> Unit, onDelete: (String) -> Unit) {
    // Weekday and wish type are typed as numbers in text fields, with no dropdowns. Both start at
    // "1" and hours starts at "8.0".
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
                    // Unparsable weekday or type becomes 1. Unparsable hours become null rather
                    // than a default, and no comma replacement happens, so "8,5" is sent as null.
                    // validFrom is sent even when blank, while a blank validTo becomes null.
                    onAdd(
                        weekday.value.toIntOrNull() ?: 1,
                        type.value.toIntOrNull() ?: 1,
                        hours.value.toDoubleOrNull(),
                        validFrom.value,
                        validTo.value.ifBlank { null }
                    )
                }
            }
            // Each row's delete button calls onDelete with that time wish's id.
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
                    // A blank address is ignored and the field keeps its text. Otherwise the
                    // address is sent exactly as typed, with no format check, and the field is
                    // then cleared.
                    if (email.value.isNotBlank()) {
                        onSend(email.value)
                        email.value = ""
                    }
                }
            }
            // Invitation rows are display-only. This screen offers no way to delete them.
            ListCard(title = "Einladungen", items = state.invites) { InviteRow(it) }
        }
    }
}

@Composable
fun PermissionsScreen(
    state: SettingsUiState,
    isTablet: Boolean,
    onAdd: (String) -> Unit,
    onDelete: (String) -> Unit,
) {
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
                            onAdd(email.value)
                            email.value = ""
                        }
                    },
                )
            }
            // Each watcher row deletes by its own id through onDelete, and the list reflects the
            // change only when state.watchers is updated.
            ListCard(title = "Aktuelle Zugriffe", items = state.watchers) { watcher ->
                WatcherRow(watcher, onDelete)
            }
        }
    }
}
