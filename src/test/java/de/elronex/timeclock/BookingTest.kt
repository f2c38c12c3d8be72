/*
 * Runs the employee's booking screens: a correction for yesterday, vacations and a sick day, the
 * working-day and calendar views, and a reversed range that is refused. All dates come from today,
 * so each check works out at run time which week or month its data falls in.
 */
package de.elronex.timeclock

import org.junit.Assert.assertFalse
import org.junit.Test
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.Year

class BookingTest : AppTest() {
    private val today = LocalDate.now()

    @Test
    fun correctionForYesterdayShowsInItsWeek() = app {
        val yesterday = today.minusDays(1)
        signIn(EMPLOYEE)
        click("Zeitkorrektur")
        type("Datum", "$yesterday")
        click("Tag wählen")
        waitFor("Korrekturen am $yesterday")
        type("Beginn", "12:00")
        // The expected message is the app's, not the stub's, which words this case differently, so
        // the app has refused it itself.
        type("Ende", "07:30")
        click("Korrektur speichern")
        waitFor("Das Ende liegt vor dem Beginn.")
        type("Beginn", "07:30")
        type("Ende", "12:00")
        type("Grund", "Vergessen")
        click("Korrektur speichern")
        waitFor("Zeitkorrektur gespeichert.")
        // the week is loaded at sign-in and by paging
        click("Wochenübersicht")
        // Paging back and forward reloads the current week. On a Monday, yesterday lies in the
        // previous week, so the test stays there.
        click("← Vorherige Woche")
        if (today.dayOfWeek != DayOfWeek.MONDAY) click("Nächste Woche →")
        waitFor("07:30 - 12:00")
        // 07:30 to 12:00 is 270 minutes, shown as 4:30.
        waitFor("4:30")
    }

    @Test
    fun vacationsAndSickDayAreListedDeletedAndShownInWeekAndCalendar() = app {
        // A day of the current week other than today: yesterday, or tomorrow when today is Monday.
        val other = if (today.dayOfWeek == DayOfWeek.MONDAY) today.plusDays(1) else today.minusDays(1)
        signIn(EMPLOYEE)
        click("Urlaub")
        for (day in listOf(today, today.plusWeeks(3))) {
            type("Von", "$day")
            type("Bis", "$day")
            click("Urlaub speichern")
            waitFor("$day bis $day")
        }
        // The stub lists vacations in the order added, so index 1 is the one three weeks ahead.
        click("Löschen", 1)
        waitGone("${today.plusWeeks(3)} bis ${today.plusWeeks(3)}")
        click("Krankmeldung")
        type("Von", "$other")
        type("Bis", "$other")
        click("Krankmeldung speichern")
        waitFor("$other bis $other")
        click("Wochenübersicht")
        // Paging away and back reloads the week so that it includes the new sick day.
        click("← Vorherige Woche")
        click("Nächste Woche →")
        waitFor("Krank")
        // the navigation's "Urlaub", today's card and the current day's
        waitUntil(timeoutMillis = 10_000) { count("Urlaub") == 3 }
        click("Kalender")
        waitFor("$today:")
        // In the calendar: the navigation entry and today's calendar text.
        waitUntil(timeoutMillis = 10_000) { count("Urlaub") == 2 }
    }

    @Test
    fun workingDaysOfAYearAndTheNext() = app {
        // Counts Monday to Friday over a whole year. A fresh stub has no holidays, so this is the
        // expected total; for example, a 365-day year starting on a Thursday has 261.
        val workdays = { year: Int -> (1..Year.of(year).length()).count { Year.of(year).atDay(it).dayOfWeek.value <= 5 } }
        signIn(EMPLOYEE)
        click("Arbeitstage")
        waitFor("Arbeitstage ${today.year}")
        waitFor("${workdays(today.year)}")
        click("Nächstes Jahr →")
        waitFor("Arbeitstage ${today.year + 1}")
        waitFor("${workdays(today.year + 1)}")
    }

    @Test
    fun calendarPagesFromDecemberIntoJanuary() = app {
        signIn(EMPLOYEE)
        click("Kalender")
        // Pages from the current month up to December, then once across the year boundary. In
        // December, no paging happens before the first check.
        repeat(12 - today.monthValue) { click("Nächster Monat →") }
        waitFor("Dezember ${today.year}")
        waitFor("${today.year}-12-31:")
        click("Nächster Monat →")
        waitFor("Januar ${today.year + 1}")
        waitFor("${today.year + 1}-01-31:")
    }

    @Test
    fun endDateBeforeStartDateIsRefusedUnsent() = app {
        signIn(EMPLOYEE)
        click("Urlaub")
        // Fixed dates are enough here, because only their order matters.
        type("Von", "2026-12-10")
        type("Bis", "2026-12-01")
        click("Urlaub speichern")
        waitFor("Das Enddatum liegt vor dem Startdatum.")
        // A saved range would appear in the list, so its absence shows nothing was stored.
        assertFalse(has("2026-12-10 bis 2026-12-01"))
    }
}
