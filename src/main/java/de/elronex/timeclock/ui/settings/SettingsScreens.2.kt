package de.elronex.timeclock.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import de.elronex.timeclock.ui.components.TcButton
import de.elronex.timeclock.ui.components.TcTextField
import de.elronex.timeclock.ui.model.ButtonVariant
import java.time.LocalDate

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
    // Argument order is name, e-mail or null, weekdays, hours, vacation days. A weekday entry like
    // "4.5" fails toIntOrNull and becomes 5.
    onSave(
        profileText1(name),
        profileText2(email).takeIf { it.isNotBlank() },
        profileText3(weeklyDays).toIntOrNull() ?: 5,
        profileText4(hoursPerDay).toDoubleOrNull() ?: 8.0,
        profileNumber(vacationDays),
    )
}

@Composable
fun PasswordScreen(state: SettingsUiState, onChange: (String, String, String) -> Unit) {
    // rememberSaveable keeps typed values across configuration changes such as rotation.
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
            val repeatValue = passwordRepeat(repeat)
            TcTextField(
                "Neues Passwort wiederholen",
                repeatValue,
                { setPasswordRepeat(repeat, it) },
                secure = true,
            )
            // The three values go to onChange before the fields are emptied. Reversing the order
            // would send empty strings. The fields are cleared whatever onChange does with the
            // values.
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

private fun passwordCurrent(state: MutableState<String>): String = state.value

private fun passwordNew(state: MutableState<String>): String = state.value

private fun passwordRepeat(state: MutableState<String>): String = state.value

@Composable
fun TimewishScreen(
    state: SettingsUiState,
    isTablet: Boolean,
    onCreate: (Int, Int, Double, String, String) -> Unit,
    onDelete: (String) -> Unit,
) {
    // Status and absence type are held as strings, starting at "1".
    val status = rememberSaveable { mutableStateOf("1") }
    val absenceType = rememberSaveable { mutableStateOf("1") }
    val percentage = rememberSaveable { mutableStateOf("8.0") }
    // LocalDate.toString() yields the ISO "yyyy-MM-dd" form. It is computed only on first
    // composition, so it stays unchanged if the day rolls over while the screen is kept.
    val date = rememberSaveable { mutableStateOf(LocalDate.now().toString()) }
    val comment = rememberSaveable { mutableStateOf("") }
    SettingsFrame(state) {
        ResponsiveSettings(isTablet) {
            // Passing this hands the ResponsiveSettings receiver to the content so it lays out
            // within that scope.
            timewishContent(
                state,
                status,
                absenceType,
                percentage,
                date,
                comment,
                onCreate,
                onDelete,
                this,
            )
        }
    }
}

private fun timewishStatus(state: MutableState<String>): String = state.value

private fun timewishAbsenceType(state: MutableState<String>): String = state.value

private fun timewishPercentage(state: MutableState<String>): String = state.value

private fun timewishDate(state: MutableState<String>): String = state.value

private fun timewishComment(state: MutableState<String>): String = state.value
