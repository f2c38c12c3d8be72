/*
 * Drives clocking, week paging, entry deletion and statistics as the employee. Some tests change
 * server data behind the app's back, through the test's own client or a second device.
 */
package de.elronex.timeclock

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Test
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter

class TimeTest : AppTest() {
    @Test
    fun clockInBreakAndOutFollowStatusAndWeek() = app {
        signIn(EMPLOYEE)
        click("Einstempeln")
        waitFor("Eingestempelt seit", substring = true)
        click("Pause starten")
        waitFor("In Pause")
        click("Pause beenden")
        // Ending the break makes the state "in" again, which brings the break button back.
        waitFor("Pause starten")
        click("Ausstempeln")
        waitFor("Ausgestempelt")
        assertFalse(has("Pause starten"))
        // the break splits the day into two blocks
        waitFor("Arbeitszeit 2:")
    }

    @Test
    fun weekPagesBackAndForth() = app {
        val monday = LocalDate.now().with(DayOfWeek.MONDAY)
        // Monday to Sunday in dd.MM.yyyy, as the week card heads it.
        val range = { m: LocalDate -> DateTimeFormatter.ofPattern("dd.MM.yyyy").let { "${m.format(it)} - ${m.plusDays(6).format(it)}" } }
        signIn(EMPLOYEE)
        waitFor(range(monday))
        click("← Vorherige Woche")
        waitFor(range(monday.minusWeeks(1)))
        click("Nächste Woche →")
        waitFor(range(monday))
        click("Nächste Woche →")
        waitFor(range(monday.plusWeeks(1)))
    }

    @Test
    fun deletedEntryLeavesListAndWeek() = app {
        signIn(EMPLOYEE)
        click("Einstempeln")
        click("Ausstempeln")
        waitFor("Gearbeitet")
        click("Zeiteinträge")
        // The clock in and out just made is the only entry, so one delete empties the list.
        click("Löschen")
        waitFor("Keine Einträge vorhanden.")
        click("Wochenübersicht")
        waitGone("Gearbeitet")
        waitFor("Keine Buchung")
    }

    @Test
    fun statisticsSumTheEntries() = app {
        signIn(EMPLOYEE)
        waitFor("Wochensumme")
        runBlocking {
            client.api.createTimefix(mapOf("date" to "${LocalDate.now()}", "start" to "08:00", "end" to "12:15", "reason" to "a"))
            // Two corrections today, 4:15 and 1:00, which sum to 5:15. They are sent straight
            // through the client, so the screen sees them only when it loads.
            client.api.createTimefix(mapOf("date" to "${LocalDate.now()}", "start" to "13:00", "end" to "14:00", "reason" to "b"))
        }
        click("Statistik")
        waitFor("Arbeitstage im Jahr:")
        // Week, month and year all include today, so 5:15 shows three times.
        waitUntil(timeoutMillis = 10_000) { count("5:15") == 3 }
    }

    @Test
    fun clockingOutWhileClockedOutShowsServerMessage() = app {
        signIn(EMPLOYEE)
        click("Einstempeln")
        waitFor("Ausstempeln")
        // The second device clocks out, so the app still offers "Ausstempeln" from a stale status,
        // and clicking it brings the server's refusal.
        runBlocking { device(EMPLOYEE).api.clock("out") }
        click("Ausstempeln")
        waitFor("Sie sind nicht eingestempelt.")
    }
}
