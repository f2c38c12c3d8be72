/*
 * Signs in as the administrator. Checks that a kept holiday lowers its month's working days, and
 * that a role change gives the employee the admin navigation.
 */
package de.elronex.timeclock

import org.junit.Test
import java.time.DayOfWeek
import java.time.YearMonth
import java.time.temporal.TemporalAdjusters

class AdminTest : AppTest() {
    @Test
    fun keptHolidayLowersItsMonthsWorkingDays() = app {
        val march = YearMonth.now().withMonth(3)
        // Counts March's Monday-to-Friday days before any holiday exists. For example, 22 weekdays
        // must show as 21 once one holiday is kept.
        val weekdays = (1..march.lengthOfMonth()).count { march.atDay(it).dayOfWeek.value <= 5 }
        // The first Monday falls on the 7th at the latest, so it and the day after are both March
        // weekdays.
        val monday = march.atDay(1).with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY))
        signIn(ADMIN)
        click("Feiertage")
        click("Feiertag speichern")
        waitFor("Bitte Datum (JJJJ-MM-TT) und Namen angeben.")
        for ((date, name) in listOf(monday to "Testtag", monday.plusDays(1) to "Zweiter Tag")) {
            type("Datum", "$date")
            type("Name", name)
            type("Bundesland", "BY")
            click("Feiertag speichern")
            waitFor("$date $name")
        }
        // The stub sorts holidays by date, so index 1 deletes the Tuesday and the Monday stays.
        click("Löschen", 1)
        waitGone("${monday.plusDays(1)} Zweiter Tag")
        click("Arbeitstage")
        waitFor("Arbeitstage ${march.year}")
        waitFor("März:")
        waitFor("${weekdays - 1}")
    }

    @Test
    fun employeeMadeAdminSeesAdminRoutes() = app {
        signIn(ADMIN)
        click("Rollen")
        click("Zum Administrator machen")
        waitFor("Rolle geändert.")
        click("Abmelden")
        signIn(EMPLOYEE)
        waitFor("Verwaltung")
    }
}
