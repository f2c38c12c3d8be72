/*
 * Checks the layout by width. At 600 the navigation hides behind "Menü" and the current-day card
 * is absent. At 1000 the navigation sits beside the week and there is no menu button.
 */
package de.elronex.timeclock

import org.junit.Assert.assertFalse
import org.junit.Test

class ShellTest : AppTest() {
    @Test
    fun phoneLayoutBelow840dpHidesNavigationInMenu() = app(width = 600) {
        signIn(EMPLOYEE)
        waitFor("Wochensumme")
        assertFalse(has("Zeiterfassung") || has("Aktueller Tag"))
        click("Menü")
        click("Statistik")
        waitFor("Dieses Jahr:")
        assertFalse(has("Zeiterfassung"))
    }

    @Test
    fun tabletLayoutShowsNavigationBesideWeekAndExportCard() = app(width = 1000) {
        signIn(EMPLOYEE)
        waitFor("Aktueller Tag")
        assertFalse(has("Menü"))
        click("Export")
        waitFor("Der Server exportiert CSV/PDF", substring = true)
    }
}
