/*
 * Plain data classes that Gson fills from the server's JSON replies. The view models keep them in
 * their UI state, and the screens show their fields as sent, because durations such as "0:00"
 * already arrive as formatted text.
 */
package de.elronex.timeclock.data.api

// Every field has a default, so Gson fills what the server leaves out.

data class LoginResponse(val token: String = "")

data class UserDto(val id: String = "", val fullName: String = "", val email: String = "", val role: String = "user") {
    /**
     * Only the exact role text "admin" counts, so "Admin" or any other value makes the user an
     * employee. RolesAdminScreen toggles the role by sending "user" or "admin".
     */
    val isAdmin: Boolean get() = role == "admin"
}

data class ClockStatusDto(val state: String = "out", val stateText: String = "", val today: String = "0:00")

data class WorkBlockDto(val workTime: String? = null, val netWorkTime: String? = null, val totalWorkTime: String? = null)

data class WeekDayDto(
    val name: String? = null,
    val date: String? = null,
    val isToday: Boolean = false,
    val statusText: String? = null,
    val workBlocks: List<WorkBlockDto> = emptyList(),
    val workTime: String? = null,
    val netWorkTime: String? = null,
    val totalWorkTime: String? = null
)

data class WeekOverviewDto(
    val weekStart: String? = null,
    val weekEnd: String? = null,
    val days: List<WeekDayDto> = emptyList(),
    val weekTotal: String? = null,
    val totalAll: String? = null
)

/** A time entry; a time correction is an entry with a reason. */
data class EntryDto(val id: String = "", val date: String = "", val start: String = "", val end: String? = null, val duration: String = "", val reason: String? = null)

data class StatsDto(val week: String = "0:00", val month: String = "0:00", val year: String = "0:00", val days: Int = 0)

/** A vacation or a sick note. */
data class AbsenceDto(val id: String = "", val startDate: String = "", val endDate: String = "", val comment: String? = null)

/**
 * The screens read months by position: index 0 is January, so months[2] is shown as März. total is
 * shown as sent and is not summed here.
 */
data class WorkdaysDto(val year: Int = 0, val months: List<Int> = emptyList(), val total: Int = 0)

/**
 * An empty text is shown as a dash in CalendarScreen.
 */
data class CalendarDayDto(val date: String = "", val text: String = "")

data class StateDto(val id: String = "", val name: String = "")

data class ProfileDto(
    val fullName: String = "",
    val email: String? = null,
    val stateId: String? = null,
    val stateName: String? = null,
    val weekWorkdays: Int? = null,
    val dailyHours: Double? = null,
    val preferredTitleType: Int? = null
)

data class TimewishDto(
    val id: String = "",
    val day: Int = 1,
    val dayName: String? = null,
    val wishtype: Int = 1,
    val wishtypeName: String? = null,
    val hours: Double? = null,
    val startDate: String? = null,
    val endDate: String? = null
)

data class WatcherDto(val id: String = "", val email: String = "", val createdAt: String? = null)

data class InvitationDto(val email: String = "", val status: String? = null, val expiresAt: String? = null)

/**
 * When stateName is null, the admin list shows the holiday as valid in all states.
 */
data class HolidayDto(val id: String = "", val date: String = "", val name: String = "", val stateId: String? = null, val stateName: String? = null)
