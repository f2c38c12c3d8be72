/*
 * Runs the settings screens as the employee. Profile edits come back after leaving the screen. The
 * password changes only with the right current one and matching new ones. Time wishes, watchers
 * and invitations are added, listed and deleted.
 */
package de.elronex.timeclock

import org.junit.Assert.assertFalse
import org.junit.Test

class SettingsTest : AppTest() {
    @Test
    fun changedProfileIsSavedAndComesBack() = app {
        signIn(EMPLOYEE)
        click("Profil")
        waitFor("Bayern")
        type("Name", "Erika Beispiel")
        click("Feiertags-Bundesland")
        click("Berlin")
        // Typed with a decimal comma, and expected back further down as 7.5.
        type("Stunden pro Tag", "7,5")
        click("Speichern")
        waitFor("Profil gespeichert.")
        click("Passwort")
        // Switching away and back, so the checked values are what the screen shows when reopened.
        click("Profil")
        waitFor("Erika Beispiel")
        waitFor("Berlin")
        waitFor("7.5")
    }

    @Test
    fun passwordChangesOnlyWithRightCurrentAndMatchingNewOnes() = app {
        signIn(EMPLOYEE)
        click("Passwort")
        val change = { current: String, new: String, repeat: String ->
            type("Aktuelles Passwort", current)
            type("Neues Passwort", new)
            type("Neues Passwort wiederholen", repeat)
            click("Passwort ändern", 1)
        }
        change("falsch", "neu12345", "neu12345")
        // The stub refuses a wrong current password. The mismatch below is caught in
        // SettingsViewModel before any request.
        waitFor("Das aktuelle Passwort ist falsch.")
        change("zeit2024", "neu12345", "anders")
        waitFor("Die neuen Passwörter stimmen nicht überein.")
        change("zeit2024", "neu12345", "neu12345")
        waitFor("Passwort geändert.")
        click("Abmelden")
        signIn(EMPLOYEE, "neu12345")
        waitFor("Wochensumme")
    }

    @Test
    fun timewishesAreAddedAndDeleted() = app {
        signIn(EMPLOYEE)
        click("Zeitwünsche")
        // Weekdays 1 and 5, which the stub names Montag and Freitag.
        for ((day, name) in listOf("1" to "Montag", "5" to "Freitag")) {
            type("Wochentag", day)
            type("Gültig ab", "2027-01-01")
            click("Zeitwunsch speichern")
            waitFor(name)
        }
        // The stub lists wishes in the order added, so the first Löschen removes Montag.
        click("Löschen")
        waitGone("Montag")
        waitFor("Freitag")
    }

    @Test
    fun watcherIsAddedAndDeleted() = app {
        signIn(EMPLOYEE)
        click("Zugriffe")
        // The admin is the only other seeded user; the stub refuses one's own address.
        type("E-Mail", ADMIN)
        click("Zugriff speichern")
        waitFor(ADMIN)
        click("Löschen")
        waitFor("Zugriff entfernt.")
        assertFalse(has(ADMIN))
    }

    @Test
    fun invitationsAreSentAndListed() = app {
        signIn(EMPLOYEE)
        click("Einladungen")
        for (email in listOf("anna@example.com", "ben@example.com")) {
            type("E-Mail", email)
            click("Einladung senden")
            waitFor(email)
        }
        waitFor("anna@example.com")
    }
}
