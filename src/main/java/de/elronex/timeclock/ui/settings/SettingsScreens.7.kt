package de.elronex.timeclock.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.elronex.timeclock.ui.components.TcButton
import de.elronex.timeclock.ui.model.ButtonVariant
import de.elronex.timeclock.ui.theme.TcColors
import de.elronex.timeclock.ui.theme.TcRadius
import de.elronex.timeclock.ui.theme.TcSpacing

@Composable
private fun DataRow(title: String, details: String, onDelete: (() -> Unit)? = null) {
    // Background and border use the same rounded shape so the fill stays inside the corners;
    // padding comes last, so the content sits inside the border.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(TcColors.background, RoundedCornerShape(TcRadius.medium))
            .border(1.dp, TcColors.border, RoundedCornerShape(TcRadius.medium))
            .padding(TcSpacing.md),
        horizontalArrangement = Arrangement.spacedBy(TcSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets the text column take all width left after the button, so long titles
        // wrap instead of pushing the delete button out of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = TcColors.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(details, color = TcColors.textMuted, fontSize = 13.sp)
        }
        // The delete button appears only when a callback is passed; the null default gives a
        // read-only row.
        if (onDelete != null) {
            TcButton(label = "Löschen", variant = ButtonVariant.Danger, onClick = onDelete)
        }
    }
}

@Composable
private fun SectionTitle(title: String) {
    Text(title, color = TcColors.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = TcSpacing.sm))
}

@Composable
private fun FieldLabel(label: String) {
    Text(label, color = TcColors.text, fontSize = 14.sp, fontWeight = FontWeight.Medium)
}

@Composable
private fun Detail(label: String, value: String) {
    // The label is pinned left and the value right; top alignment keeps both first lines level if
    // either text wraps.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, color = TcColors.textMuted, fontSize = 14.sp)
        Text(value, color = TcColors.text, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}
