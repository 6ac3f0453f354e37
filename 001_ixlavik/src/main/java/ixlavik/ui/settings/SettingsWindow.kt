/*
 * Opens a settings window centred at 800×600 dp, with a minimum of 560×400 dp. It shows a list of
 * `SettingsPane` entries on the left and the chosen pane on the right. The chosen pane lives only
 * in this composition's state and starts at `SettingsPane.default`. Each entry supplies its title,
 * icon, content and whether the content scrolls. `SectionTitle` is the shared heading that the
 * panes use, and the test tags let UI tests find panes and fields.
 */
package ixlavik.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import ixlavik.IxlavikWindow
import ixlavik.ui.widgets.PaneDescriptor

internal object SettingsTestTags {
    /**
     * Built from the enum entry's name, so a pane named X is tagged "Settings.Pane[X]".
     */
    fun pane(pane: SettingsPane) = "Settings.Pane[${pane.name}]"
    const val PriceOverrideItemField = "Settings.PriceOverrideItemField"
    const val PriceOverridePriceField = "Settings.PriceOverridePriceField"
}

@Composable
fun SettingsWindow(onCloseRequest: () -> Unit) {
    IxlavikWindow(
        onCloseRequest = onCloseRequest,
        state = rememberWindowState(position = WindowPosition(Alignment.Center), size = DpSize(800.dp, 600.dp)),
        title = "Ixlavik Settings",
        minimumSize = DpSize(560.dp, 400.dp),
    ) {
        SettingsWindowContent()
    }
}

@Composable
fun SettingsWindowContent() {
    // The selection is not saved, so every new window starts on the default pane.
    var selectedPane by remember { mutableStateOf(SettingsPane.default) }
    Row(Modifier.fillMaxSize()) {
        PaneList(
            panes = SettingsPane.entries,
            selectedPane = selectedPane,
            onPaneSelected = { selectedPane = it },
            paneModifier = { Modifier.testTag(SettingsTestTags.pane(it)) },
            modifier = Modifier.width(200.dp).fillMaxHeight(),
        )
        Divider(Modifier.fillMaxHeight().width(1.dp))
        Column(Modifier.weight(1f).fillMaxHeight().padding(16.dp)) {
            Text(selectedPane.title, style = MaterialTheme.typography.h6)
            // Keyed by pane so that switching panes throws away the previous pane's remembered
            // state, including its scroll position.
            key(selectedPane) {
                val contentModifier = Modifier.fillMaxWidth().weight(1f).padding(top = 12.dp)
                // Only panes flagged as scrollable get `verticalScroll`. The others get a bounded
                // box, which a pane holding its own lazy list needs, because Compose rejects a
                // vertically scrolling lazy list placed inside an unbounded vertical scroll.
                Box(
                    if (selectedPane.verticallyScrollable) contentModifier.verticalScroll(rememberScrollState())
                    else contentModifier
                ) {
                    selectedPane.content()
                }
            }
        }
    }
}

/**
 * This works for any `PaneDescriptor`. The selected row is found by equality with `selectedPane`,
 * and clicking a row only reports it through `onPaneSelected`; the caller holds the state.
 */
@Composable
private fun <T : PaneDescriptor> PaneList(
    panes: List<T>,
    selectedPane: T,
    onPaneSelected: (T) -> Unit,
    paneModifier: (T) -> Modifier,
    modifier: Modifier,
) {
    Column(modifier.padding(vertical = 8.dp)) {
        for (pane in panes) {
            val selected = pane == selectedPane
            // The caller's modifier goes first, so a test tag covers the whole padded row, and
            // `selectable` exposes the selected state to accessibility.
            Row(
                modifier = paneModifier(pane)
                    .fillMaxWidth()
                    .background(if (selected) MaterialTheme.colors.primary.copy(alpha = 0.15f) else Color.Transparent)
                    .selectable(selected = selected, onClick = { onPaneSelected(pane) })
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                pane.icon(Modifier.size(20.dp))
                Text(pane.title, Modifier.padding(start = 10.dp))
            }
        }
    }
}

@Composable
internal fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier.padding(top = 8.dp), style = SectionTitleStyle)
}

private val SectionTitleStyle = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
