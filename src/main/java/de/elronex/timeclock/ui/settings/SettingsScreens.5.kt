package de.elronex.timeclock.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import de.elronex.timeclock.ui.components.TcCard
import de.elronex.timeclock.ui.theme.TcSpacing

// On tablets the settings content sits in a weighted column inside a full-width row;
// otherwise it is laid out as a plain column.
@Composable
private fun ResponsiveSettings(
    isTablet: Boolean,
    content: @Composable ColumnScope.() -> Unit,
) {
    if (isTablet) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(TcSpacing.xl),
            verticalAlignment = Alignment.Top,
        ) {
            // Weight 1f gives this column the row's remaining width; the xl gap only applies
            // between row children.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(TcSpacing.lg),
                content = content,
            )
        }
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(TcSpacing.lg), content = content)
    }
}

@Composable
private fun FormCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    TcCard {
        SectionTitle(title)
        // The title stays outside this column, so md spacing applies only between fields.
        Column(verticalArrangement = Arrangement.spacedBy(TcSpacing.md), content = content)
    }
}

@Composable
private fun <T> ListCard(
    title: String,
    items: List<T>,
    row: @Composable (T) -> Unit,
) {
    TcCard {
        SectionTitle(title)
        // Rows are placed without the md spacing FormCard uses; an empty list leaves just the
        // title.
        items.forEach { item -> row(item) }
    }
}
