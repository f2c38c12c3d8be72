/*
 * Serves the booking area: time corrections for a chosen day, vacations, sick notes, workday
 * counts per year and a month calendar. BookingViewModel checks input locally and calls fail with
 * a German text instead of sending when the input is wrong. Otherwise it runs the request and the
 * list reload in one FormViewModel call, so each list is fetched again from the server after a
 * create or delete rather than edited in place. The screens read only BookingUiState;
 * AbsenceScreen serves both vacations and sick notes, and Pager steps through years and months.
 */
package de.elronex.timeclock.ui.booking

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import de.elronex.timeclock.data.api.AbsenceDto
import de.elronex.timeclock.data.api.ApiClient
import de.elronex.timeclock.data.api.CalendarDayDto
import de.elronex.timeclock.data.api.EntryDto
import de.elronex.timeclock.data.api.WorkdaysDto
import de.elronex.timeclock.ui.DetailRow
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
import de.elronex.timeclock.ui.theme.TcColors
import de.elronex.timeclock.ui.toIsoDate
import kotlinx.coroutines.flow.update
import java.time.LocalDate
import java.time.LocalTime
import java.time.Month
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale

data class BookingUiState(
    val timefixDate: String = LocalDate.now().toString(),
    val timefixes: List<EntryDto> = emptyList(),
    val vacations: List<AbsenceDto> = emptyList(),
    val sick: List<AbsenceDto> = emptyList(),
    val workdaysYear: Int = LocalDate.now().year,
    val workdays: WorkdaysDto? = null,
    val calendarYear: Int = LocalDate.now().year,
    val calendarMonth: Int = LocalDate.now().monthValue,
    val calendar: List<CalendarDayDto> = emptyList(),
    val loading: Boolean = false,
    val message: String? = null,
    val error: String? = null
)

class BookingViewModel(client: ApiClient) :
    FormViewModel<BookingUiState>(BookingUiState(), { l, m, e -> copy(loading = l, message = m, error = e) }) {
    private val api = client.api

    fun loadTimefix() = call { timefixList() }

    /** Picks the day whose corrections are shown and booked. */
    fun setTimefixDate(date: String) {
        // Normalizes the input, so " 2024-03-05 " is stored as "2024-03-05". An invalid date
        // leaves the previous day and its list unchanged.
        val day = date.toIsoDate() ?: return fail("Bitte ein gültiges Datum (JJJJ-MM-TT) eingeben.")
        state.update { it.copy(timefixDate = day.toString()) }
        // This must come after the update, because timefixList reads timefixDate from the state.
        loadTimefix()
    }

    /** Asks for the span [start] to [end] (HH:MM) on the chosen day as its worked time. */
    fun createTimefix(start: String, end: String, reason: String) {
        // LocalTime.parse needs two-digit hours: "08:00" and "16:30" parse, but "8:00" does not.
        val from = runCatching { LocalTime.parse(start.trim()) }.getOrNull()
        val to = runCatching { LocalTime.parse(end.trim()) }.getOrNull()
        if (from == null || to == null) return fail("Bitte Beginn und Ende als HH:MM eingeben.")
        // The end must lie strictly after the start, so equal times are refused too, and a span
        // across midnight such as 22:00 to 02:00 cannot be entered.
        if (!to.isAfter(from)) return fail("Das Ende liegt vor dem Beginn.")
        // Uses the day last picked with setTimefixDate, not whatever the date field shows now.
        // "$from" prints 08:00:00 as "08:00" and keeps seconds only when they are not zero, as in
        // "08:00:30".
        val body = mapOf("date" to uiState.value.timefixDate, "start" to "$from", "end" to "$to", "reason" to reason.trim())
        call("Zeitkorrektur gespeichert.") { api.createTimefix(body); timefixList() }
    }

    fun deleteTimefix(id: String) = call("Zeitkorrektur gelöscht.") { api.deleteTimefix(id); timefixList() }

    // Reads timefixDate when the fetch runs, so the list follows the state's current day.
    private suspend fun timefixList() = load({ api.timefix(uiState.value.timefixDate) }) { copy(timefixes = it) }

    fun loadVacations() = call { vacationList() }

    fun createVacation(startDate: String, endDate: String, comment: String) {
        // A refused range returns before any request is made, and a blank comment is sent as null.
        val body = range(startDate, endDate)?.plus("comment" to comment.trim().ifEmpty { null }) ?: return
        call("Urlaub eingetragen.") { api.createVacation(body); vacationList() }
    }

    fun deleteVacation(id: String) = call("Urlaub gelöscht.") { api.deleteVacation(id); vacationList() }

    private suspend fun vacationList() = load({ api.vacations() }) { copy(vacations = it) }

    fun loadSick() = call { sickList() }

    fun createSick(startDate: String, endDate: String) {
        val body = range(startDate, endDate) ?: return
        call("Krankmeldung eingetragen.") { api.createSick(body); sickList() }
    }

    fun deleteSick(id: String) = call("Krankmeldung gelöscht.") { api.deleteSick(id); sickList() }

    private suspend fun sickList() = load({ api.sick() }) { copy(sick = it) }

    /** The request body of a date range, or null after showing why it is refused. */
    private fun range(startDate: String, endDate: String): Map<String, Any?>? {
        val start = startDate.toIsoDate()
        val end = endDate.toIsoDate()
        // fail shows the reason, and the null return tells the caller not to send.
        if (start == null || end == null) return null.also { fail("Bitte Von und Bis als Datum (JJJJ-MM-TT) eingeben.") }
        // Equal dates are allowed, so a single day is a range from that day to the same day.
        if (end.isBefore(start)) return null.also { fail("Das Enddatum liegt vor dem Startdatum.") }
        return mapOf("startDate" to "$start", "endDate" to "$end")
    }

    fun loadWorkdays(year: Int) {
        // The year is set before the fetch so the pager heading changes at once. Until the new
        // reply arrives, WorkdaysScreen hides data whose year no longer matches.
        state.update { it.copy(workdaysYear = year) }
        call { load({ api.workdays(year) }) { copy(workdays = it) } }
    }

    fun loadCalendar(year: Int, month: Int) {
        // The heading shows the new month at once, but the previous month's days stay listed until
        // the new reply replaces them.
        state.update { it.copy(calendarYear = year, calendarMonth = month) }
        call { load({ api.calendar(year, month) }) { copy(calendar = it) } }
    }

    fun changeCalendarMonth(delta: Int) {
        // YearMonth carries the year over: 2024-12 with delta 1 gives 2025-01, and 2025-01 with -1
        // gives 2024-12.
        val month = YearMonth.of(uiState.value.calendarYear, uiState.value.calendarMonth).plusMonths(delta.toLong())
        loadCalendar(month.year, month.monthValue)
    }
}

@Composable
fun TimefixScreen(
    state: BookingUiState,
    isTablet: Boolean,
    onDate: (String) -> Unit,
    onCreate: (String, String, String) -> Unit,
    onDelete: (String) -> Unit
) {
    // Seeded from the state only once, so later changes of timefixDate do not rewrite the field.
    var date by rememberSaveable { mutableStateOf(state.timefixDate) }
    var start by rememberSaveable { mutableStateOf("") }
    var end by rememberSaveable { mutableStateOf("") }
    var reason by rememberSaveable { mutableStateOf("") }
    TcFeedback(state.loading, state.message, state.error)
    TcTwoCards(isTablet, { modifier ->
        TcCard(modifier) {
            SectionTitle("Zeitkorrektur beantragen")
            TcTextField("Datum", date, { date = it }, placeholder = "JJJJ-MM-TT")
            // A typed date takes effect only through this button; saving a correction always uses
            // the day last chosen here.
            TcButton("Tag wählen", onClick = { onDate(date) })
            TcTextField("Beginn", start, { start = it }, placeholder = "08:00")
            TcTextField("Ende", end, { end = it }, placeholder = "16:30")
            TcTextField("Grund", reason, { reason = it })
            TcButton("Korrektur speichern", variant = ButtonVariant.Primary) { onCreate(start, end, reason) }
        }
    }, { modifier ->
        TcCard(modifier) {
            SectionTitle("Korrekturen am ${state.timefixDate}")
            if (state.timefixes.isEmpty()) TcEmpty("Keine Korrekturen an diesem Tag.")
            state.timefixes.forEach { DataRow("${it.start} - ${it.end}", it.reason.orEmpty()) { onDelete(it.id) } }
        }
    })
}

@Composable
fun VacationScreen(state: BookingUiState, isTablet: Boolean, onCreate: (String, String, String) -> Unit, onDelete: (String) -> Unit) =
    AbsenceScreen(state, isTablet, "Urlaub", state.vacations, true, onCreate, onDelete)

@Composable
fun SickScreen(state: BookingUiState, isTablet: Boolean, onCreate: (String, String) -> Unit, onDelete: (String) -> Unit) =
    AbsenceScreen(state, isTablet, "Krankmeldung", state.sick, false, { from, to, _ -> onCreate(from, to) }, onDelete)

/** Vacations and sick days: a date range, for vacations with a comment. */
@Composable
private fun AbsenceScreen(
    state: BookingUiState,
    isTablet: Boolean,
    title: String,
    items: List<AbsenceDto>,
    withComment: Boolean,
    onCreate: (String, String, String) -> Unit,
    onDelete: (String) -> Unit
) {
    // Keyed by title, so switching between Urlaub and Krankmeldung starts with empty fields
    // instead of the other screen's input.
    var from by rememberSaveable(title) { mutableStateOf("") }
    var to by rememberSaveable(title) { mutableStateOf("") }
    var comment by rememberSaveable(title) { mutableStateOf("") }
    TcFeedback(state.loading, state.message, state.error)
    TcTwoCards(isTablet, { modifier ->
        TcCard(modifier) {
            SectionTitle("$title eintragen")
            TcTextField("Von", from, { from = it }, placeholder = "JJJJ-MM-TT")
            TcTextField("Bis", to, { to = it }, placeholder = "JJJJ-MM-TT")
            // When the field is hidden, comment is still passed to onCreate but stays empty,
            // because nothing can edit it.
            if (withComment) TcTextField("Kommentar", comment, { comment = it })
            TcButton("$title speichern", variant = ButtonVariant.Primary) { onCreate(from, to, comment) }
        }
    }, { modifier ->
        TcCard(modifier) {
            SectionTitle("Einträge")
            if (items.isEmpty()) TcEmpty("Keine Einträge vorhanden.")
            items.forEach { DataRow("${it.startDate} bis ${it.endDate}", it.comment.orEmpty()) { onDelete(it.id) } }
        }
    })
}

@Composable
fun WorkdaysScreen(state: BookingUiState, onYear: (Int) -> Unit) {
    TcFeedback(state.loading, state.message, state.error)
    TcCard {
        // Pager hands over -1 or 1, so the target year is computed here; for example, 2024 with -1
        // gives onYear(2023).
        Pager("Arbeitstage ${state.workdaysYear}", "Vorheriges Jahr", "Nächstes Jahr") { onYear(state.workdaysYear + it) }
        state.workdays?.takeIf { it.year == state.workdaysYear }?.let { workdays ->
            workdays.months.forEachIndexed { index, days -> DetailRow(monthName(index + 1), days.toString()) }
            DetailRow("Summe", workdays.total.toString())
        }
    }
}

@Composable
fun CalendarScreen(state: BookingUiState, onMonth: (Int) -> Unit) {
    TcFeedback(state.loading, state.message, state.error)
    TcCard {
        // Unlike the workdays pager, this one passes the step itself to onMonth rather than a
        // target month.
        Pager("${monthName(state.calendarMonth)} ${state.calendarYear}", "Vorheriger Monat", "Nächster Monat", onMonth)
        state.calendar.forEach { day -> DetailRow(day.date, day.text.ifEmpty { "—" }) }
    }
}

/** A heading between previous and next buttons, which hand -1 or 1 to [onStep]. */
@Composable
private fun Pager(title: String, previous: String, next: String, onStep: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        TcButton("← $previous", variant = ButtonVariant.Secondary) { onStep(-1) }
        Text(title, color = TcColors.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        TcButton("$next →", variant = ButtonVariant.Secondary) { onStep(1) }
    }
}

/**
 * Month.of accepts 1 to 12; for example, 3 gives "März" in German.
 */
private fun monthName(month: Int) = Month.of(month).getDisplayName(TextStyle.FULL, Locale.GERMAN)
