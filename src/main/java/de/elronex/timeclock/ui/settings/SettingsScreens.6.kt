package de.elronex.timeclock.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp
import de.elronex.timeclock.data.api.InvitationDto
import de.elronex.timeclock.data.api.ProfileDto
import de.elronex.timeclock.data.api.TimewishDto
import de.elronex.timeclock.data.api.WatcherDto
import de.elronex.timeclock.ui.components.TcCard
import de.elronex.timeclock.ui.theme.TcColors
import de.elronex.timeclock.ui.theme.TcSpacing

// Card with a section title that lists one row per item, or a hint when there are none.
@Composable
internal fun ListCard(title: String, items: List<Any?>, rowContent: @Composable (Any?) -> Unit) {
    TcCard {
        SectionTitle(title)
        if (items.isEmpty()) {
            Text("Keine Einträge vorhanden.", color = TcColors.textMuted, fontSize = 14.sp)
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(TcSpacing.sm)) {
                // Items are untyped, so rowContent must cast each one itself.
                items.forEach { item -> rowContent(item) }
            }
        }
    }
}

/**
 * A null profile still draws the card, with a dash in every field.
 */
@Composable
private fun ProfileDetails(dto: ProfileDto?) {
    TcCard {
        SectionTitle("Konto")
        Detail("E-Mail", dto?.email ?: "-")
        Detail("Bundesland", dto?.stateName ?: "-")
        Detail("Wochenarbeitstage", dto?.weekWorkdays?.toString() ?: "-")
        Detail("Tagesstunden", dto?.dailyHours?.toString() ?: "-")
    }
}

/**
 * Missing names fall back to the raw day and wishtype values. A null hours shows as 0.0 h.
 */
@Composable
private fun TimewishRow(dto: TimewishDto, onDelete: (String) -> Unit) {
    // Keyed on onDelete and dto, so recomposition reuses one lambda, and a new dto gets one that
    // deletes its own id.
    DataRow(
        "${dto.dayName ?: "Tag ${dto.day}"}",
        "${dto.wishtypeName ?: "Typ ${dto.wishtype}"} - ${dto.hours ?: 0.0} h - ${dto.startDate ?: "-"} bis ${dto.endDate ?: "-"}",
        remember(onDelete, dto) { { onDelete(dto.id) } }
    )
}

@Composable
internal fun InviteRow(dto: InvitationDto) {
    DataRow(
        dto.email,
        "${dto.status ?: "offen"} - gültig bis ${dto.expiresAt ?: "-"}"
    )
}

@Composable
private fun WatcherRow(dto: WatcherDto, onDelete: (String) -> Unit) {
    // Keyed like the timewish row, so the lambda always deletes the id of the watcher shown.
    DataRow(
        dto.email,
        "Seit ${dto.createdAt ?: "-"}",
        remember(onDelete, dto) { { onDelete(dto.id) } }
    )
}
