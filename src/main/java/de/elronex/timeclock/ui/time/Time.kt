/*
 * Keeps the clock status, week overview, entries and statistics of one user in a single
 * TimeUiState flow. It also draws the entries and statistics cards from values passed in. start
 * launches a loop that loads week 0 and refreshes the status every minute. clock, deleteEntry and
 * the load methods each launch their own coroutine. Each of these first marks its part as loading,
 * then writes its result and error into that part's own fields. stop cancels the loop and empties
 * the state. The derived properties turn the status into rows and into the clock buttons to offer.
 */
package de.elronex.timeclock.ui.time

import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.elronex.timeclock.data.api.ApiClient
import de.elronex.timeclock.data.api.ClockStatusDto
import de.elronex.timeclock.data.api.EntryDto
import de.elronex.timeclock.data.api.StatsDto
import de.elronex.timeclock.data.api.WeekOverviewDto
import de.elronex.timeclock.data.api.apiCall
import de.elronex.timeclock.ui.DetailRow
import de.elronex.timeclock.ui.SectionTitle
import de.elronex.timeclock.ui.components.TcButton
import de.elronex.timeclock.ui.components.TcCard
import de.elronex.timeclock.ui.components.TcEmpty
import de.elronex.timeclock.ui.components.TcError
import de.elronex.timeclock.ui.components.TcLoading
import de.elronex.timeclock.ui.model.ClockButton
import de.elronex.timeclock.ui.settings.DataRow
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

data class TimeUiState(
    val status: ClockStatusDto? = null,
    val error: String? = null,
    val week: WeekOverviewDto? = null,
    val weekLoading: Boolean = false,
    val weekError: String? = null,
    val weekOffset: Int = 0,
    val entries: List<EntryDto> = emptyList(),
    val entriesLoading: Boolean = false,
    val entriesError: String? = null,
    val stats: StatsDto? = null,
    val statsLoading: Boolean = false,
    val statsError: String? = null
) {
    /**
     * Empty until a status has arrived. After that it has two rows: the server's state text, and
     * today's worked time under "Heute". The tests wait for "Heute:" as the sign that sign-in has
     * finished.
     */
    val statusRows: List<Pair<String, String>>
        get() = status?.let { listOf("Status" to it.stateText, "Heute" to it.today) }.orEmpty()
    /**
     * Every state but "out" offers "Ausstempeln". So during a break the primary button clocks out,
     * while the secondary one ends the break. For example, state "break" gives ("Ausstempeln",
     * "out") here and ("Pause beenden", "break-end") below.
     */
    val primaryAction: ClockButton?
        get() = status?.let { if (it.state == "out") ClockButton("Einstempeln", "in") else ClockButton("Ausstempeln", "out") }
    /**
     * Only "in" and "break" have a second button; "out" or no status gives null.
     */
    val secondaryAction: ClockButton?
        get() = when (status?.state) {
            "in" -> ClockButton("Pause starten", "break-start")
            "break" -> ClockButton("Pause beenden", "break-end")
            else -> null
        }
}

class TimeViewModel(private val client: ApiClient) : ViewModel() {
    private val state = MutableStateFlow(TimeUiState())
    val uiState: StateFlow<TimeUiState> = state.asStateFlow()
    /**
     * The status loop of start, kept so that a later start or stop can cancel it.
     */
    private var ticker: Job? = null

    /** Loads the week and keeps the clock status fresh, once a minute, until [stop]. */
    fun start() {
        // Cancelling first means calling start twice leaves one loop running, not two.
        ticker?.cancel()
        ticker = viewModelScope.launch {
            // The week loads in a child coroutine, so the first status refresh doesn't wait for
            // it. As a child, it is also cancelled together with the ticker.
            launch { week(0) }
            while (true) {
                val error = refreshStatus()
                // error is overwritten every minute. So a message left by clock is cleared by the
                // next successful refresh, and a failed refresh shows its error while the last
                // status stays.
                state.update { it.copy(error = error) }
                delay(60_000)
            }
        }
    }

    /** Ends the refreshing and forgets the signed-out user's data. */
    fun stop() {
        ticker?.cancel()
        ticker = null
        state.value = TimeUiState()
    }

    fun clock(action: String) {
        viewModelScope.launch {
            // Only the booking's error is kept, since the status is fetched fresh right after.
            val error = apiCall { client.api.clock(action) }.second
            val statusError = refreshStatus()
            // The booking's error takes precedence. So a refused booking, such as clocking out
            // while already out, still shows its message even when the refresh succeeds.
            state.update { it.copy(error = error ?: statusError) }
            // Reloads the week that is on screen, so a booking made today shows when the current
            // week is open.
            week(state.value.weekOffset)
        }
    }

    private suspend fun refreshStatus(): String? {
        val (status, error) = apiCall { client.api.clockStatus() }
        // Only a status that arrives replaces the old one; on failure the previous status stays.
        status?.let { s -> state.update { it.copy(status = s) } }
        return error
    }

    fun loadWeek(offset: Int) {
        viewModelScope.launch { week(offset) }
    }

    private suspend fun week(offset: Int) {
        // weekOffset is stored before the request. So clock and deleteEntry reload this week even
        // if this load fails.
        state.update { it.copy(weekLoading = true, weekError = null, weekOffset = offset) }
        val (week, error) = apiCall { client.api.week(offset) }
        // Unlike entries, week takes whatever apiCall returned, with no fallback to the previous
        // week.
        state.update { it.copy(weekLoading = false, weekError = error, week = week) }
    }

    fun loadEntries() {
        viewModelScope.launch {
            state.update { it.copy(entriesLoading = true, entriesError = null) }
            val (entries, error) = apiCall { client.api.entries() }
            // A failed load keeps the previous list and shows the error beside it.
            state.update { it.copy(entriesLoading = false, entriesError = error, entries = entries ?: it.entries) }
        }
    }

    fun deleteEntry(id: String) {
        viewModelScope.launch {
            val error = apiCall { client.api.deleteEntry(id) }.second
            // A failed delete only sets entriesError and reloads nothing.
            if (error != null) return@launch state.update { it.copy(entriesError = error) }
            // The deleted entry may have been the running one or part of the shown week, so
            // entries, status and week are all refreshed. loadEntries runs in its own coroutine,
            // next to the two steps after it.
            loadEntries()
            refreshStatus()
            week(state.value.weekOffset)
        }
    }

    fun loadStats() {
        viewModelScope.launch {
            state.update { it.copy(statsLoading = true, statsError = null) }
            val (stats, error) = apiCall { client.api.stats() }
            // Like the week, stats is written exactly as returned, without keeping the old value.
            state.update { it.copy(statsLoading = false, statsError = error, stats = stats) }
        }
    }
}

/**
 * Shows only what it is given, and reports reloads and deletes upward; onDelete receives the
 * entry's id. The empty note is hidden while loading, but an error can show next to the list.
 */
@Composable
fun EntriesScreen(entries: List<EntryDto>, loading: Boolean, error: String?, onReload: () -> Unit, onDelete: (String) -> Unit) {
    TcCard {
        SectionTitle("Zeiteinträge")
        if (loading) TcLoading("Lade Einträge...")
        error?.let { TcError(it) }
        if (entries.isEmpty() && !loading) TcEmpty("Keine Einträge vorhanden.")
        entries.forEach { entry ->
            DataRow(entry.date, "${entry.start} - ${entry.end ?: "läuft"} (${entry.duration})" + entry.reason?.let { " · Korrektur: $it" }.orEmpty()) {
                onDelete(entry.id)
            }
        }
        TcButton("Neu laden", onClick = onReload)
    }
}

/**
 * The four figures appear only once stats is non-null. The reload button is always there, even
 * while loading.
 */
@Composable
fun StatsScreen(stats: StatsDto?, loading: Boolean, error: String?, onReload: () -> Unit) {
    TcCard {
        SectionTitle("Statistik")
        if (loading) TcLoading("Lade Statistik...")
        error?.let { TcError(it) }
        stats?.let {
            DetailRow("Diese Woche", it.week)
            DetailRow("Dieser Monat", it.month)
            DetailRow("Dieses Jahr", it.year)
            DetailRow("Arbeitstage im Jahr", it.days.toString())
        }
        TcButton("Neu laden", onClick = onReload)
    }
}
