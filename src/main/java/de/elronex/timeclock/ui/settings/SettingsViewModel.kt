/*
 * Holds the state of the profile, password, time-wish, watcher and invitation screens, and talks
 * to the server through client.api. Every public method does its work inside the inherited call.
 * Every write is followed, in the same block, by a reload of what it changed. Those reloads go
 * through the private loaders profile, timewishes, watchers and invites. Each loader hands load a
 * copy that replaces exactly one field of SettingsUiState. loadSettings fills the states list and
 * then the profile.
 */
package de.elronex.timeclock.ui.settings

import de.elronex.timeclock.data.api.ApiClient
import de.elronex.timeclock.data.api.InvitationDto
import de.elronex.timeclock.data.api.ProfileDto
import de.elronex.timeclock.data.api.StateDto
import de.elronex.timeclock.data.api.TimewishDto
import de.elronex.timeclock.data.api.WatcherDto
import de.elronex.timeclock.ui.FormViewModel

data class SettingsUiState(
    val profile: ProfileDto? = null,
    val states: List<StateDto> = emptyList(),
    val timewishes: List<TimewishDto> = emptyList(),
    val watchers: List<WatcherDto> = emptyList(),
    val invites: List<InvitationDto> = emptyList(),
    val loading: Boolean = false,
    val message: String? = null,
    val error: String? = null
)

class SettingsViewModel(client: ApiClient) :
    FormViewModel<SettingsUiState>(SettingsUiState(), { l, m, e -> copy(loading = l, message = m, error = e) }) {
    private val api = client.api

    /** What the settings need at sign-in: the profile and the states. */
    fun loadSettings() = call {
        load({ api.states() }) { copy(states = it) }
        profile()
    }

    fun loadProfile() = call { profile() }

    fun updateProfile(fullName: String, stateId: String, weekWorkdays: Int, dailyHours: Double, preferredTitleType: Int) {
        // Only the name is trimmed. stateId and the numbers are sent exactly as given, with no
        // checks here.
        val body = mapOf(
            "fullName" to fullName.trim(), "stateId" to stateId, "weekWorkdays" to weekWorkdays,
            "dailyHours" to dailyHours, "preferredTitleType" to preferredTitleType
        )
        call("Profil gespeichert.") { api.updateProfile(body); profile() }
    }

    private suspend fun profile() = load({ api.profile() }) { copy(profile = it) }

    fun changePassword(current: String, new: String, repeat: String) {
        // Checked before any request, so a blank field or a mismatched repeat only fails with a
        // message. Only current and new are sent, never the repeat.
        if (current.isBlank() || new.isBlank() || repeat.isBlank()) return fail("Bitte alle Passwortfelder ausfüllen.")
        if (new != repeat) return fail("Die neuen Passwörter stimmen nicht überein.")
        call("Passwort geändert.") { api.changePassword(mapOf("current" to current, "new" to new)) }
    }

    fun loadTimewishes() = call { timewishes() }

    fun createTimewish(day: Int, wishtype: Int, hours: Double?, startDate: String, endDate: String?) {
        // hours and endDate may be null, and go into the map as null.
        val body = mapOf("day" to day, "wishtype" to wishtype, "hours" to hours, "startDate" to startDate, "endDate" to endDate)
        call("Zeitwunsch gespeichert.") { api.createTimewish(body); timewishes() }
    }

    fun deleteTimewish(id: String) = call("Zeitwunsch gelöscht.") { api.deleteTimewish(id); timewishes() }

    private suspend fun timewishes() = load({ api.timewishes() }) { copy(timewishes = it) }

    fun loadWatchers() = call { watchers() }

    // The address is trimmed. After success the list is reloaded, so a new watcher shows without a
    // separate load.
    fun addWatcher(email: String) = call("Zugriff gespeichert.") { api.addWatcher(mapOf("email" to email.trim())); watchers() }

    fun deleteWatcher(id: String) = call("Zugriff entfernt.") { api.deleteWatcher(id); watchers() }

    private suspend fun watchers() = load({ api.watchers() }) { copy(watchers = it) }

    fun loadInvites() = call { invites() }

    fun sendInvite(email: String) = call("Einladung gesendet.") { api.sendInvite(mapOf("email" to email.trim())); invites() }

    private suspend fun invites() = load({ api.invites() }) { copy(invites = it) }
}
