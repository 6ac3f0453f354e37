/*
 * Builds the content of a fit window: an optional list of fits on the left and the selected fit on
 * the right. FitWindowContent shows the list only when it is given onFitSelected, and it
 * re-creates FitPane whenever the selected fit changes. FitPane loads the engine Fit
 * asynchronously and shows the editor and stats only once it is ready. FitList handles search,
 * pinned searches, creating, importing, exporting, renaming, duplicating, copying and deleting
 * fits, and reports the selection through onFitSelected. FitNameEditor is the inline text field
 * used both for renaming fits and for adding tags.
 */
package ixlavik.ui

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Chip
import androidx.compose.material.ContentAlpha
import androidx.compose.material.Divider
import androidx.compose.material.IconButton
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import compose.input.KeyShortcut
import compose.utils.onFocusLost
import eve.data.ShipType
import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.TestTags
import ixlavik.localIxlavikWindowManager
import ixlavik.fitting.Fit
import ixlavik.formats.loadFitsFromPyfa
import ixlavik.ui.fiteditor.FitEditor
import ixlavik.ui.fiteditor.localUseTournamentRules
import ixlavik.ui.fitstats.MiscStats
import ixlavik.ui.market.rememberShowMarketWindow
import ixlavik.ui.graphs.rememberShowGraphsWindow
import ixlavik.optimizer.rememberShowFitOptimizerWindow
import ixlavik.ui.tournaments.TournamentsButton
import ixlavik.ui.widgets.LocalStandardDialogs
import ixlavik.utils.ItemSelectionTextFieldProvider
import ixlavik.utils.ShipSelectionField
import kotlinx.coroutines.launch

/**
 * The tournament-rules toggle is a remembered state that starts as true and is provided to
 * everything below, so it lasts as long as this content stays composed.
 */
@Composable
fun FitWindowContent(fitHandle: FitHandle?, onFitSelected: ((FitHandle?) -> Unit)? = null) = CompositionLocalProvider(
    localUseTournamentRules provides remember { mutableStateOf(true) }
) {
    Row(Modifier.fillMaxSize()) {
        // Without onFitSelected no fit can be chosen here, so the list and its divider are left
        // out.
        if (onFitSelected != null) {
            FitList(fitHandle, onFitSelected, Modifier.width(300.dp).fillMaxHeight())
            Divider(Modifier.fillMaxHeight().width(1.dp))
        }
        // With no fit selected, the pane area shows only a prompt.
        if (fitHandle == null) {
            Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.Center) {
                Text("Select a fit, or make a new one")
            }
        } else key(fitHandle) {
            // Keyed by the handle, so switching fits throws away the previous pane's remembered
            // state, including its loaded Fit, instead of briefly showing the old fit.
            FitPane(fitHandle, Modifier.weight(1f).fillMaxHeight())
        }
    }
}

@Composable
private fun FitPane(fitHandle: FitHandle, modifier: Modifier) {
    // Starts as null and gets the engine Fit once engineFitOf returns; with no keys it loads only
    // once for each pane, and the key above gives each fit its own pane.
    val fit by produceState<Fit?>(null) { value = IxlavikContext.fits.engineFitOf(fitHandle) }
    FitWindowShortcuts(fitHandle)
    Column(modifier.padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(fitHandle.name, style = MaterialTheme.typography.h5, modifier = Modifier.testTag(TestTags.FitWindow.FitName))
                CompositionLocalProvider(LocalContentAlpha provides ContentAlpha.medium) {
                    Text(
                        text = IxlavikContext.eveData.shipType(fitHandle.shipTypeId).name,
                        modifier = Modifier.testTag(TestTags.FitWindow.ShipName),
                    )
                }
                FitTags(fitHandle)
            }
            IconButton(onClick = rememberShowGraphsWindow(fitHandle)) {
                Icons.Graphs("Graphs")
            }
            IconButton(onClick = rememberShowFitOptimizerWindow(fitHandle), modifier = Modifier.tooltip("Optimize fit")) {
                Icons.OptimizeFit()
            }
        }
        Row(Modifier.weight(1f).padding(top = 16.dp)) {
            // The fit editor's place
            fit?.let { FitEditor(it, Modifier.weight(1f).fillMaxHeight().padding(end = 16.dp)) } ?: Spacer(Modifier.weight(1f))
            fit?.let {
                // The stats column has a fixed width, so the editor takes all the remaining width.
                Box(Modifier.width(320.dp).testTag(TestTags.FitWindow.Stats)) {
                    MiscStats(it)
                }
            }
        }
    }
}

// The fit's tags; clicking one removes it
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FitTags(fitHandle: FitHandle) {
    // Switches between the add-tag button and an inline editor for the new tag.
    var adding by remember { mutableStateOf(false) }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.Center) {
        for (tag in fitHandle.tags) {
            // Clicking a tag's chip removes that tag by storing the tags without it.
            Chip(onClick = { IxlavikContext.fits.setTags(fitHandle, fitHandle.tags - tag) }, modifier = Modifier.tooltip("Remove tag")) {
                Icons.Hashtag()
                Text(tag)
            }
        }
        if (adding) Box(Modifier.width(200.dp)) {
            FitNameEditor("") { tag ->
                adding = false
                // A null or blank result (Esc or focus lost) adds nothing; otherwise the tag is
                // trimmed, so "  pvp " becomes "pvp", and it is added only when the fit does not
                // already have it.
                if (!tag.isNullOrBlank() && (tag.trim() !in fitHandle.tags))
                    IxlavikContext.fits.setTags(fitHandle, fitHandle.tags + tag.trim())
            }
        } else IconButton(onClick = { adding = true }) {
            Icons.AddTag()
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FitList(selectedFit: FitHandle?, onFitSelected: (FitHandle?) -> Unit, modifier: Modifier) {
    val fits = IxlavikContext.fits
    val settings = IxlavikContext.settings
    var searchText by remember { mutableStateOf("") }
    val handlesKey = fits.handlesKey
    // Recomputed when the search text or handlesKey changes; a blank search lists every fit sorted
    // case-insensitively by name, and any other search uses the order queryFits returns.
    val shownFits by produceState(emptyList<FitHandle>(), searchText, handlesKey) {
        value = if (searchText.isBlank())
            fits.handles.sortedBy { it.name.lowercase() }
        else
            IxlavikContext.queryFits(searchText)
    }
    // The fit whose row is currently replaced by a name editor; at most one at a time.
    var renamedFit by remember { mutableStateOf<FitHandle?>(null) }
    val coroutineScope = rememberCoroutineScope()
    val dialogs = LocalStandardDialogs.current
    val fitOpener = localFitOpener.current
    val fitCopier = rememberFitCopier()

    // Asks for confirmation first; if the deleted fit is the selected one, the selection is
    // cleared before the deletion is launched, so the pane stops showing it.
    fun deleteFit(fitHandle: FitHandle) {
        dialogs.showConfirmDialog(text = "Delete \"${fitHandle.name}\"?", confirmText = "Delete") {
            if (fitHandle == selectedFit)
                onFitSelected(null)
            coroutineScope.launch { fits.delete(listOf(fitHandle)) }
        }
    }

    Column(modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            val windowManager = localIxlavikWindowManager.current
            IconButton(onClick = windowManager::showSettingsWindow) {
                Icons.Settings("Settings")
            }
            // The market window is given the selected fit, which may be null.
            IconButton(onClick = rememberShowMarketWindow(selectedFit)) {
                Icons.Market("Market")
            }
            TournamentsButton()
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            IxlavikTheme.OutlinedTextField(
                value = searchText,
                onValueChange = { searchText = it },
                label = { Text("Search fits or #tags") },
                singleLine = true,
                modifier = Modifier.weight(1f).testTag(TestTags.FitList.SearchField),
            )
            // Toggles the current search in the pinned list: with "#pvp" pinned and "#pvp" typed,
            // a click unpins it. The button is disabled for blank text, so blank searches are
            // never pinned.
            val pinnedSearches = settings.pinnedFitSearches
            IconButton(
                onClick = {
                    settings.pinnedFitSearches =
                        if (searchText in pinnedSearches) pinnedSearches - searchText else pinnedSearches + searchText
                },
                enabled = searchText.isNotBlank(),
            ) {
                Icons.PushPin()
            }
        }
        if (settings.pinnedFitSearches.isNotEmpty()) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                for (search in settings.pinnedFitSearches) {
                    // Clicking a pinned search applies it, and clicking it again while it is the
                    // current search clears the search.
                    Chip(onClick = { searchText = if (searchText == search) "" else search }) {
                        Text(search)
                    }
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The new-fit control takes the remaining width, which keeps the import and export
            // buttons at the end of the row.
            Box(Modifier.weight(1f)) { NewFit(onFitCreated = onFitSelected) }
            // Each import button offers only files with its extension: XML files here, Pyfa
            // databases below.
            ImportFitsFileButton("Import from File", listOf("xml"), { Icons.ImportFromFile() }, ::loadFitsFile)
            ImportFitsFileButton("Import from Pyfa", listOf("db"), { Icons.ImportFromPyfa() }) { loadFitsFromPyfa(IxlavikContext.eveData, it) }
            ExportFitButton(selectedFit)
        }
        LazyColumn(Modifier.weight(1f)) {
            // Rows are keyed by fitId, so each row's state follows its fit when the list is
            // re-sorted or filtered.
            items(shownFits, key = { it.fitId }) { fitHandle ->
                ContextMenuArea(
                    items = {
                        listOf(
                            ContextMenuItem("Open in New Window") { fitOpener.openFitInNewWindow(fitHandle) },
                            ContextMenuItem("Rename") { renamedFit = fitHandle },
                            ContextMenuItem("Duplicate") { onFitSelected(fits.duplicate(fitHandle)) },
                            ContextMenuItem("Copy to Clipboard") { fitCopier.copy(fitHandle) },
                            ContextMenuItem("Copy with Options…") { fitCopier.copyWithOptions(fitHandle) },
                            ContextMenuItem("Delete") { deleteFit(fitHandle) },
                        )
                    }
                ) {
                    // The row being renamed is replaced by the editor; a null or blank name leaves
                    // the fit unchanged, and any other name is trimmed before it is stored.
                    if (fitHandle == renamedFit) {
                        FitNameEditor(
                            initialName = fitHandle.name,
                            onDone = { newName ->
                                renamedFit = null
                                if ((newName != null) && newName.isNotBlank())
                                    fits.rename(fitHandle, newName.trim())
                            },
                        )
                    } else {
                        FitListItem(
                            fitHandle = fitHandle,
                            selected = fitHandle == selectedFit,
                            onClick = { onFitSelected(fitHandle) },
                        )
                    }
                }
            }
        }
    }
    // The copier's own UI is composed once here, outside the list rows, so it stays composed even
    // when the list changes.
    fitCopier.content()
}

@Composable
private fun FitListItem(fitHandle: FitHandle, selected: Boolean, onClick: () -> Unit) {
    // The selected fit is shown by tinting its row with the primary colour at 15% opacity.
    val background = if (selected) MaterialTheme.colors.primary.copy(alpha = 0.15f) else MaterialTheme.colors.surface
    Column(
        Modifier
            .fillMaxWidth()
            .background(background)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 4.dp)
            .testTag(TestTags.FitList.fitItem(fitHandle.fitId))
    ) {
        // Long names are cut to one line and end in an ellipsis.
        Text(fitHandle.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
        CompositionLocalProvider(LocalContentAlpha provides ContentAlpha.medium) {
            Text(
                text = IxlavikContext.eveData.shipType(fitHandle.shipTypeId).name,
                style = MaterialTheme.typography.caption,
            )
        }
    }
}

// Calls onDone with the new name on Enter, or with null on Esc
@Composable
private fun FitNameEditor(initialName: String, onDone: (String?) -> Unit) {
    // The initial selection covers the whole text, e.g. TextRange(0, 6) for "Rifter", so typing
    // replaces the old name.
    var value by remember { mutableStateOf(TextFieldValue(initialName, TextRange(0, initialName.length))) }
    val focusRequester = remember { FocusRequester() }
    IxlavikTheme.OutlinedTextField(
        value = value,
        onValueChange = { value = it },
        singleLine = true,
        modifier = Modifier
            .fillMaxWidth()
            .focusRequester(focusRequester)
            .onFocusLost { onDone(null) }
            .onPreviewKeyEvent { event ->
                when {
                    // Enter and Esc are consumed on both key down and key up, but act only on key
                    // down, so each press calls onDone once and neither event reaches other
                    // handlers.
                    KeyShortcut.anyEnter().matches(event) -> {
                        if (event.type == KeyEventType.KeyDown) onDone(value.text)
                        true
                    }
                    KeyShortcut.esc.matches(event) -> {
                        if (event.type == KeyEventType.KeyDown) onDone(null)
                        true
                    }
                    else -> false
                }
            },
    )
    // Takes focus once, when first shown, so the user can type at once.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
}

@Composable
private fun NewFit(onFitCreated: (FitHandle) -> Unit) {
    // The button and the ship field take turns: while no ship is being chosen, only the button is
    // composed and the function returns early.
    var choosingShip by remember { mutableStateOf(false) }
    if (!choosingShip) {
        TextButton(
            onClick = { choosingShip = true },
            modifier = Modifier.testTag(TestTags.FitList.NewFitButton),
        ) {
            Icons.Add()
            Text("New Fit", Modifier.padding(start = 4.dp))
        }
        return
    }

    // The ship type last reported by onShipSelected; if none has been reported when a suggestion
    // is confirmed, no fit is made and the field stays open.
    var shipType by remember { mutableStateOf<ShipType?>(null) }
    val focusRequester = remember { FocusRequester() }
    Row(verticalAlignment = Alignment.CenterVertically) {
        ShipSelectionField(
            readOnly = false,
            initialShipType = null,
            onShipSelected = { shipType = it },
            onSuggestedShipSelected = {
                val selectedShipType = shipType ?: return@ShipSelectionField
                choosingShip = false
                onFitCreated(IxlavikContext.fits.add(name = selectedShipType.name, shipType = selectedShipType))
            },
            modifier = Modifier
                .weight(1f)
                .focusRequester(focusRequester)
                .testTag(TestTags.FitList.NewFitShipField),
            textFieldProvider = ItemSelectionTextFieldProvider.OutlinedTextField(
                placeholder = { Text("Ship type") }
            ),
        )
        // Closing the ship field creates nothing and shows the button again.
        IconButton(onClick = { choosingShip = false }, modifier = Modifier.size(32.dp)) {
            Icons.Close()
        }
    }
    // Focuses the ship field as soon as it appears, so the user can start typing a ship name.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
}
