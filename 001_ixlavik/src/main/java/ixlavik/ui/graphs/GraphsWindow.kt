/*
 * Hosts the graphs window: a dropdown picks one of the four graph kinds, and the chosen kind's
 * pane is composed for the current fit handle. The content keeps a remembered list of fit handles.
 * It starts with the first handle and grows when a different handle is passed in. Panes reach that
 * list through localGraphFitHandles, not as a parameter. The window's bounds are read from and
 * written back to the graph settings. rememberShowGraphsWindow gives a fit window a stable
 * callback that asks the window manager to show this window for its fit.
 */
package ixlavik.ui.graphs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import ixlavik.FitToolWindow
import ixlavik.FitHandle
import ixlavik.IxlavikSettings
import ixlavik.localIxlavikWindowManager
import ixlavik.rememberWindowStateAndUpdateSettings
import ixlavik.ui.IxlavikTheme
import ixlavik.utils.OutlinedDropdownField

/**
 * Entry order is the dropdown order, and the first entry is the graph shown when the window opens.
 */
private enum class GraphKind(val title: String, val pane: @Composable (FitHandle) -> Unit) {
    EnergyNeutralization("Energy neutralization", { GraphsWindowEnergyNeutralizationPane(it) }),
    RemoteRepairs("Remote repairs", { GraphsWindowRemoteRepairsPane(it) }),
    Webification("Webification", { GraphsWindowWebificationPane(it) }),
    EcmEffectiveness("ECM effectiveness", { GraphsWindowEcmEffectivenessPane(it) }),
}

/**
 * The graphs window's content: a choice of graph, and the chosen graph's pane. The fits are shared by the panes, and a
 * new [fitHandle] is added to them.
 */
@Composable
fun GraphsWindowContent(fitHandle: FitHandle) {
    // Remembered, so the chosen graph survives recomposition, including a change of fitHandle.
    var graphKind by remember { mutableStateOf(GraphKind.entries.first()) }
    val fitHandles = remember { mutableStateListOf(fitHandle) }
    // Runs again only when a different handle is passed in, and the membership check keeps the
    // list free of duplicates.
    LaunchedEffect(fitHandle) {
        if (fitHandle !in fitHandles) fitHandles.add(fitHandle)
    }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small * 2)) {
        OutlinedDropdownField(
            items = GraphKind.entries,
            selectedItem = graphKind,
            onItemSelected = { _, kind -> graphKind = kind },
            itemToString = GraphKind::title,
            label = "Graph",
        )
        CompositionLocalProvider(localGraphFitHandles provides fitHandles) {
            // Keying on the graph kind drops the previous pane's remembered state on a switch, so
            // no state carries over from one kind to another.
            key(graphKind) {
                graphKind.pane(fitHandle)
            }
        }
    }
}

// The graphs window, shown for a fit (Cmd+G in a fit window); its bounds are kept in settings
fun GraphsWindow(settings: IxlavikSettings.GraphSettings) = FitToolWindow(
    title = { "Graphs" },
    state = {
        rememberWindowStateAndUpdateSettings(
            windowSettings = settings,
            defaultPosition = { WindowPosition.PlatformDefault },
            defaultSize = { DpSize(1100.dp, 700.dp) },
        )
    },
) { GraphsWindowContent(it) }

@Composable
fun rememberShowGraphsWindow(fitHandle: FitHandle): () -> Unit {
    val windowManager = localIxlavikWindowManager.current
    // Keyed on both inputs, so callers get the same lambda until the window manager or the fit
    // handle changes.
    return remember(windowManager, fitHandle) { { windowManager.graphsWindow.show(fitHandle) } }
}
