/*
 * Lists every screen of the app with its German heading, and builds the navigation from them.
 * userSections sorts all routes except Holidays and Roles under four headings. adminSections is
 * the same list with a fifth heading, "Verwaltung", that holds those two.
 */
package de.elronex.timeclock.ui.model

/**
 * The tests find and click navigation entries by these exact titles, such as "Feiertage" and
 * "Rollen", so renaming a title breaks them.
 */
enum class AppRoute(val title: String) {
    Week("Wochenübersicht"),
    Timefix("Zeitkorrektur"),
    Vacation("Urlaub"),
    Sick("Krankmeldung"),
    Workdays("Arbeitstage"),
    Calendar("Kalender"),
    Entries("Zeiteinträge"),
    Stats("Statistik"),
    Export("Export"),
    Profile("Profil"),
    Password("Passwort"),
    Timewish("Zeitwünsche"),
    Permissions("Zugriffe"),
    Invite("Einladungen"),
    Holidays("Feiertage"),
    Roles("Rollen")
}

enum class ButtonVariant { Primary, Secondary, Default, Danger }

/** A clock button of the scaffold; clockAction is what TimeViewModel.clock books. */
data class ClockButton(val label: String, val clockAction: String?)

/** The navigation: routes grouped under section headings. */
val userSections: List<Pair<String, List<AppRoute>>> = listOf(
    "Zeiterfassung" to listOf(AppRoute.Week, AppRoute.Entries, AppRoute.Stats, AppRoute.Export),
    "Anträge" to listOf(AppRoute.Timefix, AppRoute.Vacation, AppRoute.Sick),
    "Übersicht" to listOf(AppRoute.Workdays, AppRoute.Calendar),
    "Einstellungen" to listOf(AppRoute.Profile, AppRoute.Password, AppRoute.Timewish, AppRoute.Permissions, AppRoute.Invite)
)

/**
 * Because it appends to userSections, a route added there also reaches admins.
 */
val adminSections: List<Pair<String, List<AppRoute>>> =
    userSections + ("Verwaltung" to listOf(AppRoute.Holidays, AppRoute.Roles))
