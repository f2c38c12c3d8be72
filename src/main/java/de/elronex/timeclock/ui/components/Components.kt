/*
 * Provides the shared visual building blocks. TcScaffold lays out the navigation, the header, the
 * clock status and the area content, and adapts to tablet or phone width. The small Tc helpers
 * give cards, buttons, text fields and status lines one look, taken from TcColors, TcSpacing and
 * TcRadius. Area screens place their content inside the scaffold's scrolling column and use
 * TcTwoCards to set a form beside its list and TcFeedback to show the outcome of the last call.
 */
package de.elronex.timeclock.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.elronex.timeclock.ui.DetailRow
import de.elronex.timeclock.ui.model.AppRoute
import de.elronex.timeclock.ui.model.ButtonVariant
import de.elronex.timeclock.ui.model.ClockButton
import de.elronex.timeclock.ui.theme.TcColors
import de.elronex.timeclock.ui.theme.TcRadius
import de.elronex.timeclock.ui.theme.TcSpacing

@Composable
fun TcScaffold(
    title: String,
    user: String,
    sections: List<Pair<String, List<AppRoute>>>,
    route: AppRoute,
    isTablet: Boolean,
    statusRows: List<Pair<String, String>>,
    primaryAction: ClockButton?,
    secondaryAction: ClockButton?,
    onRouteSelected: (AppRoute) -> Unit,
    onLogout: () -> Unit,
    onClockAction: (ClockButton) -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    // This matters only on phones. It uses plain remember, so the value is lost when the scaffold
    // leaves composition, and it closes whenever a route is picked.
    var menuOpen by remember { mutableStateOf(false) }
    // One navigation list serves both layouts: as the sidebar on tablets and as the toggled card
    // on phones.
    val navigation = @Composable {
        sections.forEach { (heading, routes) ->
            Text(heading, color = TcColors.textMuted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = TcSpacing.md))
            routes.forEach { item ->
                Text(
                    item.title,
                    color = if (item == route) TcColors.onPrimary else TcColors.text,
                    modifier = Modifier.fillMaxWidth()
                        .background(if (item == route) TcColors.primary else TcColors.surface, RoundedCornerShape(TcRadius.medium))
                        .clickable { menuOpen = false; onRouteSelected(item) }
                        .padding(TcSpacing.sm)
                )
            }
        }
    }
    val main = @Composable { modifier: Modifier ->
        Column(modifier.verticalScroll(rememberScrollState()).padding(TcSpacing.lg), verticalArrangement = Arrangement.spacedBy(TcSpacing.lg)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(TcSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(title, color = TcColors.text, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Text(user, color = TcColors.textMuted, fontSize = 14.sp)
                }
                // Phones get a menu toggle, while on tablets the sidebar is always visible.
                if (!isTablet) TcButton("Menü", variant = ButtonVariant.Secondary) { menuOpen = !menuOpen }
                TcButton("Abmelden", onClick = onLogout)
            }
            if (!isTablet && menuOpen) TcCard { navigation() }
            TcCard {
                statusRows.forEach { (label, value) -> DetailRow(label, value) }
                Row(Modifier.padding(top = TcSpacing.md), horizontalArrangement = Arrangement.spacedBy(TcSpacing.sm)) {
                    // Each clock button appears only when it is given, and each hands its own
                    // ClockButton to onClockAction.
                    primaryAction?.let { TcButton(it.label, variant = ButtonVariant.Primary) { onClockAction(it) } }
                    secondaryAction?.let { TcButton(it.label, variant = ButtonVariant.Secondary) { onClockAction(it) } }
                }
            }
            content()
        }
    }
    if (isTablet) {
        Row(Modifier.fillMaxSize()) {
            // A fixed 240 dp sidebar that scrolls on its own, while the main area takes the
            // remaining width through its weight.
            Column(Modifier.width(240.dp).fillMaxHeight().background(TcColors.surface).verticalScroll(rememberScrollState()).padding(TcSpacing.lg)) {
                Text("TimeClock", color = TcColors.primary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                navigation()
            }
            main(Modifier.weight(1f))
        }
    } else {
        main(Modifier.fillMaxSize())
    }
}

@Composable
fun TcCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(TcRadius.medium)
    // Always fills the width it is given, which is the whole column on phones or a weighted share
    // on tablets.
    Column(modifier.fillMaxWidth().background(TcColors.surface, shape).border(1.dp, TcColors.border, shape).padding(TcSpacing.lg), content = content)
}

@Composable
fun TcButton(text: String, modifier: Modifier = Modifier, variant: ButtonVariant = ButtonVariant.Default, onClick: () -> Unit = {}) {
    // Picks the container and content colors for each variant; Danger puts onPrimary text on the
    // danger color.
    val (container, content) = when (variant) {
        ButtonVariant.Primary -> TcColors.primary to TcColors.onPrimary
        ButtonVariant.Secondary -> TcColors.surface to TcColors.primary
        ButtonVariant.Default -> TcColors.background to TcColors.text
        ButtonVariant.Danger -> TcColors.danger to TcColors.onPrimary
    }
    Button(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(TcRadius.medium),
        colors = ButtonDefaults.buttonColors(containerColor = container, contentColor = content),
        border = BorderStroke(1.dp, if (variant == ButtonVariant.Secondary) TcColors.primary else TcColors.border)
    ) { Text(text) }
}

@Composable
fun TcTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    secure: Boolean = false,
    readOnly: Boolean = false
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it) } },
        singleLine = true,
        readOnly = readOnly,
        visualTransformation = if (secure) PasswordVisualTransformation() else VisualTransformation.None
    )
}

@Composable
fun TcEmpty(text: String) {
    Text(text, color = TcColors.textMuted, fontSize = 14.sp)
}

@Composable
fun TcError(text: String) {
    Text(text, color = TcColors.danger, fontSize = 14.sp, fontWeight = FontWeight.Medium)
}

@Composable
fun TcLoading(text: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(TcSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
        TcEmpty(text)
    }
}

/** A form card and a list card: side by side on tablets, one below the other on phones. */
@Composable
fun TcTwoCards(isTablet: Boolean, first: @Composable (Modifier) -> Unit, second: @Composable (Modifier) -> Unit) {
    if (isTablet) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(TcSpacing.xl), verticalAlignment = Alignment.Top) {
            // Equal weights split the row in half.
            first(Modifier.weight(1f))
            second(Modifier.weight(1f))
        }
    } else {
        // On phones both cards are emitted straight into the caller's column and stacked by its
        // spacing.
        first(Modifier)
        second(Modifier)
    }
}

/** What an area's last call gave: a loading line, its message or its error. */
@Composable
fun TcFeedback(loading: Boolean, message: String?, error: String?) {
    if (loading) TcLoading("Lade...")
    // A message and an error could both show here, but FormViewModel's call sets only one of them
    // at a time.
    message?.let { Text(it, color = TcColors.primary, fontSize = 14.sp) }
    error?.let { TcError(it) }
}
