/*
 * Gates the whole UI on authentication, then builds the signed-in shell: it picks admin or user
 * navigation sections, starts the time, settings and admin loads, and keeps the selected route in
 * local Compose state. Each view model's state flow is collected here and passed down, so screens
 * receive plain state plus view-model callbacks instead of collecting anything themselves.
 * RouteScreen maps the route to a screen and starts that screen's load when it appears. The week
 * overview, its tablet and phone layouts, and the shared row, title and date helpers finish the
 * file.
 */
package de.elronex.timeclock.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import de.elronex.timeclock.data.api.WeekDayDto
import de.elronex.timeclock.data.api.WeekOverviewDto
import de.elronex.timeclock.ui.admin.AdminUiState
import de.elronex.timeclock.ui.admin.AdminViewModel
import de.elronex.timeclock.ui.admin.HolidaysAdminScreen
import de.elronex.timeclock.ui.admin.RolesAdminScreen
import de.elronex.timeclock.ui.auth.AuthViewModel
import de.elronex.timeclock.ui.auth.LoginScreen
import de.elronex.timeclock.ui.booking.BookingUiState
import de.elronex.timeclock.ui.booking.BookingViewModel
import de.elronex.timeclock.ui.booking.CalendarScreen
import de.elronex.timeclock.ui.booking.SickScreen
import de.elronex.timeclock.ui.booking.TimefixScreen
import de.elronex.timeclock.ui.booking.VacationScreen
import de.elronex.timeclock.ui.booking.WorkdaysScreen
import de.elronex.timeclock.ui.components.TcButton
import de.elronex.timeclock.ui.components.TcCard
import de.elronex.timeclock.ui.components.TcEmpty
import de.elronex.timeclock.ui.components.TcError
import de.elronex.timeclock.ui.components.TcLoading
import de.elronex.timeclock.ui.components.TcScaffold
import de.elronex.timeclock.ui.components.TcTextField
import de.elronex.timeclock.ui.model.AppRoute
import de.elronex.timeclock.ui.model.ButtonVariant
import de.elronex.timeclock.ui.model.adminSections
import de.elronex.timeclock.ui.model.userSections
import de.elronex.timeclock.ui.settings.InviteScreen
import de.elronex.timeclock.ui.settings.PasswordScreen
import de.elronex.timeclock.ui.settings.PermissionsScreen
import de.elronex.timeclock.ui.settings.ProfileScreen
import de.elronex.timeclock.ui.settings.SettingsUiState
import de.elronex.timeclock.ui.settings.SettingsViewModel
import de.elronex.timeclock.ui.settings.TimewishScreen
import de.elronex.timeclock.ui.theme.TcColors
import de.elronex.timeclock.ui.theme.TcSpacing
import de.elronex.timeclock.ui.time.EntriesScreen
import de.elronex.timeclock.ui.time.StatsScreen
import de.elronex.timeclock.ui.time.TimeUiState
import de.elronex.timeclock.ui.time.TimeViewModel
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Any emission from the five collected flows recomposes this function, and from here the change
 * reaches the scaffold and the active route screen.
 */
@Composable
fun TimeClockApp(
    authViewModel: AuthViewModel,
    timeViewModel: TimeViewModel,
    bookingViewModel: BookingViewModel,
    settingsViewModel: SettingsViewModel,
    adminViewModel: AdminViewModel
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so these
    // values stop updating while the app is in the background.
    val authState by authViewModel.uiState.collectAsStateWithLifecycle()
    val timeState by timeViewModel.uiState.collectAsStateWithLifecycle()
    val bookingState by bookingViewModel.uiState.collectAsStateWithLifecycle()
    val settingsState by settingsViewModel.uiState.collectAsStateWithLifecycle()
    val adminState by adminViewModel.uiState.collectAsStateWithLifecycle()

    // The early return means nothing below is composed while signed out. The LaunchedEffect keyed
    // on Unit calls stop once each time this branch enters composition, not on every
    // recomposition.
    if (!authState.isAuthenticated) {
        LaunchedEffect(Unit) { timeViewModel.stop() }
        LoginScreen(authState, authViewModel::login, authViewModel::retryBootstrap)
        return
    }

    // An authenticated state without a user also shows the login screen, but this branch does not
    // stop the time view model.
    val user = authState.user ?: run {
        LoginScreen(authState, authViewModel::login, authViewModel::retryBootstrap)
        return
    }

    // The navigation entries depend only on the isAdmin flag of the current user.
    val sections = if (user.isAdmin) adminSections else userSections
    // These effects are keyed on the user id, so they run again when a different user signs in.
    // They do not repeat on ordinary recompositions.
    LaunchedEffect(user.id) { timeViewModel.start() }
    LaunchedEffect(user.id) { settingsViewModel.loadSettings() }
    // isAdmin is part of the key, so a change of role reloads the admin data even when the user id
    // stays the same. The flag is passed on for the view model to act on.
    LaunchedEffect(user.id, user.isAdmin) { adminViewModel.loadAdminData(user.isAdmin) }
    // The route starts at Week. Because remember is used rather than rememberSaveable, the
    // selection does not survive activity recreation.
    var route by remember { mutableStateOf(AppRoute.Week) }

    BoxWithConstraints(Modifier.background(TcColors.background)) {
        // The tablet layout starts at 840dp of available width. A width of 839dp gets the phone
        // layout, and 840dp gets the tablet layout.
        val isTablet = maxWidth >= 840.dp
        TcScaffold(
            title = route.title,
            user = user.fullName,
            sections = sections,
            route = route,
            isTablet = isTablet,
            statusRows = timeState.statusRows,
            primaryAction = timeState.primaryAction,
            secondaryAction = timeState.secondaryAction,
            onRouteSelected = { route = it },
            onLogout = {
                timeViewModel.stop()
                authViewModel.logout()
            },
            onClockAction = { action -> action.clockAction?.let(timeViewModel::clock) }
        ) {
            // A time-level error is shown above whichever route screen is active.
            timeState.error?.let { TcError(it) }
            // The week fields are passed separately so the week screen does not need the whole
            // TimeUiState. loadWeek is passed as the callback that receives the new week offset.
            RouteScreen(
                route, isTablet,
                timeState.week, timeState.weekLoading, timeState.weekError, timeState.weekOffset, timeViewModel::loadWeek,
                timeState, timeViewModel,
                bookingState, bookingViewModel,
                settingsState, settingsViewModel,
                adminState, adminViewModel
            )
        }
    }
}

/**
 * Exactly one branch is composed at a time. Each branch's LaunchedEffect runs when that branch
 * enters composition, so leaving a route and coming back reloads its data, whether the key is
 * route or Unit.
 */
@Composable
private fun RouteScreen(
    route: AppRoute,
    isTablet: Boolean,
    weekOverview: WeekOverviewDto?,
    weekLoading: Boolean,
    weekError: String?,
    weekOffset: Int,
    onWeekOffset: (Int) -> Unit,
    timeState: TimeUiState,
    timeViewModel: TimeViewModel,
    bookingState: BookingUiState,
    bookingViewModel: BookingViewModel,
    settingsState: SettingsUiState,
    settingsViewModel: SettingsViewModel,
    adminState: AdminUiState,
    adminViewModel: AdminViewModel
) {
    when (route) {
        AppRoute.Week -> WeekOverviewScreen(weekOverview, weekLoading, weekError, weekOffset, onWeekOffset, isTablet)
        AppRoute.Timefix -> {
            LaunchedEffect(route) { bookingViewModel.loadTimefix() }
            TimefixScreen(bookingState, isTablet, bookingViewModel::setTimefixDate, bookingViewModel::createTimefix, bookingViewModel::deleteTimefix)
        }
        AppRoute.Vacation -> {
            LaunchedEffect(route) { bookingViewModel.loadVacations() }
            VacationScreen(bookingState, isTablet, bookingViewModel::createVacation, bookingViewModel::deleteVacation)
        }
        AppRoute.Sick -> {
            LaunchedEffect(route) { bookingViewModel.loadSick() }
            SickScreen(bookingState, isTablet, bookingViewModel::createSick, bookingViewModel::deleteSick)
        }
        AppRoute.Workdays -> {
            // The year is read from booking state when the effect starts. Later year changes go
            // straight through the loadWorkdays callback and do not restart this effect.
            LaunchedEffect(route) { bookingViewModel.loadWorkdays(bookingState.workdaysYear) }
            WorkdaysScreen(bookingState, bookingViewModel::loadWorkdays)
        }
        AppRoute.Calendar -> {
            // The calendar loads the year and month that are in state when the screen opens. Later
            // navigation goes through changeCalendarMonth.
            LaunchedEffect(route) {
                bookingViewModel.loadCalendar(bookingState.calendarYear, bookingState.calendarMonth)
            }
            CalendarScreen(bookingState, bookingViewModel::changeCalendarMonth)
        }
        AppRoute.Entries -> {
            LaunchedEffect(Unit) { timeViewModel.loadEntries() }
            EntriesScreen(timeState.entries, timeState.entriesLoading, timeState.entriesError, timeViewModel::loadEntries, timeViewModel::deleteEntry)
        }
        AppRoute.Stats -> {
            LaunchedEffect(Unit) { timeViewModel.loadStats() }
            StatsScreen(timeState.stats, timeState.statsLoading, timeState.statsError, timeViewModel::loadStats)
        }
        // This route shows only static text and calls no view model.
        AppRoute.Export -> TcCard { TcEmpty("Der Server exportiert CSV/PDF als Datei. PDF ist auf Android noch nicht ausgebaut.") }
        AppRoute.Profile -> {
            LaunchedEffect(route) { settingsViewModel.loadProfile() }
            ProfileScreen(settingsState, isTablet, settingsViewModel::updateProfile)
        }
        // The password screen starts no load and only receives the change callback.
        AppRoute.Password -> PasswordScreen(settingsState, settingsViewModel::changePassword)
        AppRoute.Timewish -> {
            LaunchedEffect(route) { settingsViewModel.loadTimewishes() }
            TimewishScreen(settingsState, isTablet, settingsViewModel::createTimewish, settingsViewModel::deleteTimewish)
        }
        AppRoute.Permissions -> {
            LaunchedEffect(route) { settingsViewModel.loadWatchers() }
            PermissionsScreen(settingsState, isTablet, settingsViewModel::addWatcher, settingsViewModel::deleteWatcher)
        }
        AppRoute.Invite -> {
            LaunchedEffect(route) { settingsViewModel.loadInvites() }
            InviteScreen(settingsState, isTablet, settingsViewModel::sendInvite)
        }
        // The admin screens load nothing here. Their data comes from loadAdminData in TimeClockApp.
        AppRoute.Holidays -> HolidaysAdminScreen(adminState, isTablet, adminViewModel::createHoliday, adminViewModel::deleteHoliday)
        // Role changes go straight to the admin view model. What the list shows depends on
        // adminState from the load started in TimeClockApp.
        AppRoute.Roles -> RolesAdminScreen(adminState, adminViewModel::updateUserRole)
    }
}

/**
 * The header card with the week navigation buttons stays visible in every state. Each button
 * passes the current offset plus or minus one to onWeekOffset; for example, from offset 0,
 * "previous" sends -1 and "next" sends 1. The title falls back to a fixed label until overview
 * data exists.
 */
@Composable
private fun WeekOverviewScreen(
    weekOverview: WeekOverviewDto?,
    weekLoading: Boolean,
    weekError: String?,
    weekOffset: Int,
    onWeekOffset: (Int) -> Unit,
    isTablet: Boolean
) {
    TcCard {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            TcButton("← Vorherige Woche", onClick = { onWeekOffset(weekOffset - 1) }, variant = ButtonVariant.Secondary)
            Text(
                text = weekOverview?.let(::rangeText) ?: "Wochenübersicht",
                color = TcColors.text,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold
            )
            TcButton("Nächste Woche →", onClick = { onWeekOffset(weekOffset + 1) }, variant = ButtonVariant.Secondary)
        }
    }

    when {
        // The order of these checks matters. While loading, both an error and any earlier overview
        // are hidden. An error hides the data, and the layout choice is made only when non-null
        // data is present.
        weekLoading -> TcLoading("Lade Wochenübersicht...")
        weekError != null -> TcError(weekError)
        weekOverview == null -> TcCard { TcEmpty("Keine Daten für diesen Zeitraum") }
        isTablet -> WeekTablet(weekOverview)
        else -> WeekPhone(weekOverview)
    }
}

/**
 * Two columns of equal weight: the day cards stack on the left, and a summary card sits on the
 * right.
 */
@Composable
private fun WeekTablet(data: WeekOverviewDto) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(TcSpacing.xl),
        verticalAlignment = Alignment.Top
    ) {
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(TcSpacing.lg),
            horizontalAlignment = Alignment.Start
        ) {
            data.days.forEach { day -> WeekDayCard(day) }
        }
        TcCard(Modifier.weight(1f)) {
            SectionTitle("Wochensumme")
            // If weekTotal is missing, "0:00" is shown. The total row prefers totalAll, then
            // weekTotal, then "0:00".
            DetailRow("Arbeitszeit", data.weekTotal ?: "0:00")
            DetailRow("Gesamt", data.totalAll ?: data.weekTotal ?: "0:00")
            // Today's entry, or the first day of the week when today is not part of it
            (data.days.firstOrNull { it.isToday } ?: data.days.firstOrNull())?.let { day ->
                SectionTitle("Aktueller Tag")
                DetailRow("Tag", day.name ?: "—")
                DetailRow("Datum", day.date.toDisplayDate())
                DetailRow("Status", day.statusText ?: "—")
                // Net time is preferred over total time for the current day.
                DetailRow("Arbeitszeit", day.netWorkTime ?: day.totalWorkTime ?: "—")
            }
        }
    }
}

/**
 * The phone layout stacks the day cards above a summary card and has no current-day section.
 */
@Composable
private fun WeekPhone(data: WeekOverviewDto) {
    data.days.forEach { day -> WeekDayCard(day) }
    TcCard {
        SectionTitle("Wochensumme")
        DetailRow("Arbeitszeit", data.weekTotal ?: "0:00")
        DetailRow("Gesamt", data.totalAll ?: data.weekTotal ?: "0:00")
    }
}

/**
 * When work blocks exist, each block gets its own pair of rows. Labels are numbered only when
 * there are two or more blocks, so two blocks give "Arbeitszeit 1" and "Arbeitszeit 2", while a
 * single block gets the plain label. A block without workTime falls back to the day's workTime.
 */
@Composable
private fun WeekDayCard(day: WeekDayDto) {
    TcCard {
        SectionTitle("${day.name ?: "Tag"} ${day.date.toDisplayDate()}")
        val blocks = day.workBlocks
        if (blocks.isNotEmpty()) {
            blocks.forEachIndexed { index, block ->
                DetailRow(if (blocks.size > 1) "Arbeitszeit ${index + 1}" else "Arbeitszeit", block.workTime ?: day.workTime ?: "—")
                DetailRow("Netto", block.netWorkTime ?: block.totalWorkTime ?: "—")
            }
        } else {
            // Without blocks, the day-level times are shown, with net time falling back to total
            // time.
            DetailRow("Arbeitszeit", day.workTime ?: "—")
            DetailRow("Netto", day.netWorkTime ?: day.totalWorkTime ?: "—")
        }
        DetailRow("Status", day.statusText ?: "—")
    }
}

/**
 * On tablets the list and a placeholder card share the row equally. On phones only the list is
 * shown.
 */
@Composable
private fun CalendarDemo(isTablet: Boolean) {
    if (isTablet) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(TcSpacing.xl),
            verticalAlignment = Alignment.Top
        ) {
            ListDemo("Kalender", Modifier.weight(1f))
            TcCard(Modifier.weight(1f)) { TcEmpty("Kalenderansicht über API-Daten") }
        }
    } else {
        ListDemo("Kalender")
    }
}

/**
 * The text is held locally and keyed on title, so a new title starts with an empty field. Neither
 * button is given a click handler here.
 */
@Composable
private fun FormDemo(title: String, buttonText: String) {
    var value by remember(title) { mutableStateOf("") }
    TcCard {
        SectionTitle(title)
        TcTextField("Bezeichnung", value, { value = it }, placeholder = "Eingabe")
        Row(Modifier.padding(top = TcSpacing.lg), horizontalArrangement = Arrangement.spacedBy(TcSpacing.sm)) {
            TcButton(buttonText, variant = ButtonVariant.Primary)
            TcButton("Abbrechen")
        }
    }
}

/**
 * Shows three fixed rows. The modifier parameter lets a caller apply a weight inside a Row, as
 * CalendarDemo does.
 */
@Composable
private fun ListDemo(title: String, modifier: Modifier = Modifier) {
    TcCard(modifier) {
        SectionTitle(title)
        DetailRow("Eintrag 1", "bereit")
        DetailRow("Eintrag 2", "offen")
        DetailRow("Eintrag 3", "geprüft")
    }
}

/**
 * A titled card with one time row and one status row.
 */
@Composable
private fun WeekCard(title: String, time: String, status: String) {
    TcCard {
        SectionTitle(title)
        DetailRow("Zeit", time)
        DetailRow("Status", status)
    }
}

/**
 * Internal visibility makes this heading style usable from other files in the module.
 */
@Composable
internal fun SectionTitle(text: String) {
    Text(text, color = TcColors.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = TcSpacing.md))
}

/**
 * A colon is appended to the label. SpaceBetween pushes the value to the right edge, and the two
 * sides are styled as muted and regular text.
 */
@Composable
internal fun DetailRow(label: String, value: String) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 3.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text("$label:", color = TcColors.textMuted, fontSize = 14.sp)
        Text(value, color = TcColors.text, fontSize = 14.sp)
    }
}

/**
 * Both ends go through toDisplayDate, so a missing start or end appears as a dash within the range
 * text.
 */
private fun rangeText(data: WeekOverviewDto): String =
    "${data.weekStart.toDisplayDate()} - ${data.weekEnd.toDisplayDate()}"

// Accepts a leading ISO date or a full offset timestamp; anything unparseable is returned unchanged.
private fun String?.toDisplayDate(): String {
    // Null, empty or whitespace-only input is shown as a dash and is never parsed.
    if (isNullOrBlank()) return "—"
    val formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale.GERMANY)
    // The first attempt parses the first ten characters as an ISO date. A string shorter than ten
    // characters makes substring throw, which runCatching captures. The whole string is then
    // parsed as an offset timestamp, and if that also fails, the input is returned as it was.
    return runCatching { LocalDate.parse(substring(0, 10)).format(formatter) }
        .recoverCatching { OffsetDateTime.parse(this).toLocalDate().format(formatter) }
        .getOrDefault(this)
}
