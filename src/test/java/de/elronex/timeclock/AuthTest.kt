/*
 * Checks sign-in against the stub's seeded accounts. The employee sees no admin headings and can
 * sign out, the admin sees them, and a wrong or empty password is refused with its own message.
 */
package de.elronex.timeclock

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AuthTest : AppTest() {
    @Test
    fun employeeSignsInWithoutAdminRoutesAndSignsOut() = app {
        signIn(EMPLOYEE)
        waitFor("Wochensumme")
        assertFalse(has("Verwaltung") || has("Rollen"))
        click("Abmelden")
        waitFor("TimeClock – Anmelden")
    }

    @Test
    fun adminSeesHolidayAndRoleRoutes() = app {
        signIn(ADMIN)
        waitFor("Verwaltung")
        assertTrue(has("Feiertage") && has("Rollen"))
    }

    @Test
    fun wrongPasswordAndEmptyFieldAreRefused() = app {
        tryLogin(EMPLOYEE, "falsch")
        waitFor("E-Mail oder Passwort ist falsch.")
        tryLogin(EMPLOYEE, "")
        waitFor("Bitte E-Mail und Passwort eingeben.")
    }
}
