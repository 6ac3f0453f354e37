/*
 * Shows one tournament's compositions in their own window. `TournamentWindow` keeps the shown
 * tournament's descriptor both in Compose state and in the window settings; `show` and `close`
 * update both, and `Window` composes nothing while the descriptor is null.
 * `TournamentWindowContent` places the compositions list beside the editor of the composition
 * picked in that list. `TournamentsButton` opens the active tournament directly, or offers a menu
 * of all tournaments.
 */
package ixlavik.ui.tournaments

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material.Divider
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import ixlavik.AwtWindowHolder
import ixlavik.IxlavikContext
import ixlavik.IxlavikSettings
import ixlavik.IxlavikWindow
import ixlavik.localIxlavikWindowManager
import ixlavik.tournaments.Composition
import ixlavik.tournaments.Tournament
import ixlavik.tournaments.TournamentDescriptor
import ixlavik.tournaments.tournamentDescriptorById
import ixlavik.ui.Icons
import ixlavik.rememberWindowStateAndUpdateSettings
import ixlavik.ui.tooltip

/**
 * Tags for finding these nodes in UI tests.
 */
object TournamentTestTags {
    const val NewCompositionButton = "Tournament.NewCompositionButton"
    const val CompositionNameEditor = "Tournament.CompositionNameEditor"
    const val ShipField = "Tournament.ShipField"
    const val Total = "Tournament.Total"
    /**
     * For example, index 2 gives "Tournament.Slot[2]".
     */
    fun slotRow(index: Int) = "Tournament.Slot[$index]"
}

/**
 * The window with the compositions of one tournament; the tournament shown is kept in the settings,
 * and none means the window is closed.
 */
class TournamentWindow(private val settings: IxlavikSettings.TournamentWindowSettings) {
    private var descriptor by mutableStateOf(settings.tournamentDescriptor)
    private val awtWindow = AwtWindowHolder()

    fun show(descriptor: TournamentDescriptor) {
        // Showing the tournament that is already open only raises its window. Another tournament
        // replaces the shown content and is saved to the settings.
        if (descriptor == this.descriptor) {
            awtWindow.bringToFront()
        } else {
            this.descriptor = descriptor
            settings.tournamentDescriptor = descriptor
        }
    }

    fun close() {
        // Clearing the descriptor stops `Window` from composing, which closes the window. Clearing
        // the setting keeps it closed across restarts.
        descriptor = null
        settings.tournamentDescriptor = null
    }

    @Composable
    fun Window() {
        // With no descriptor, nothing is composed and the window stays closed.
        val descriptor = descriptor ?: return
        IxlavikWindow(
            onCloseRequest = ::close,
            state = rememberWindowStateAndUpdateSettings(
                windowSettings = settings,
                defaultPosition = { WindowPosition.PlatformDefault },
                defaultSize = { DpSize(1100.dp, 640.dp) },
            ),
            title = descriptor.name,
        ) {
            // Registering the window here lets `show` bring it to the front later.
            awtWindow.Register(window)
            // Keying on the descriptor drops the previous tournament's UI state when another
            // tournament is shown in the same window.
            key(descriptor) {
                TournamentWindowContent(IxlavikContext.tournaments.tournament(descriptor))
            }
        }
    }
}

@Composable
fun TournamentWindowContent(tournament: Tournament) {
    // The shown composition is reset to none whenever the tournament changes.
    var shownComposition by remember(tournament) { mutableStateOf<Composition?>(null) }
    Row(Modifier.fillMaxSize()) {
        CompositionsList(tournament, shownComposition, { shownComposition = it }, Modifier.width(240.dp).fillMaxHeight())
        Divider(Modifier.fillMaxHeight().width(1.dp))
        val composition = shownComposition
        if (composition == null) {
            Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.Center) {
                Text("Double-click a composition to open it, or make a new one")
            }
        } else key(composition) {
            CompositionEditor(tournament, composition, Modifier.weight(1f).fillMaxHeight())
        }
    }
}

// Opens the active tournament's compositions, or lets the user pick a tournament
@Composable
fun TournamentsButton() {
    val windowManager = localIxlavikWindowManager.current
    var choosing by remember { mutableStateOf(false) }
    Box {
        // The active tournament id from the settings is resolved to a descriptor. If there is no
        // active id, or the id is unknown, the tournament menu opens instead.
        IconButton(
            onClick = {
                val active = IxlavikContext.settings.activeTournamentId?.let { tournamentDescriptorById[it] }
                if (active != null)
                    windowManager.tournamentWindow.show(active)
                else
                    choosing = true
            },
            modifier = Modifier.tooltip("Tournament compositions"),
        ) {
            Icons.Tournaments()
        }
        DropdownMenu(expanded = choosing, onDismissRequest = { choosing = false }) {
            for (descriptor in tournamentDescriptorById.values) {
                // The menu closes before the chosen tournament's window is shown.
                DropdownMenuItem(onClick = { choosing = false; windowManager.tournamentWindow.show(descriptor) }) {
                    Text(descriptor.name)
                }
            }
        }
    }
}
