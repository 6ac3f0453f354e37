/*
 * Imports and exports tournament compositions as fitting XML files and as text. On import,
 * `loadCompositionFromXml` parses the file into fits plus an optional composition whose ships
 * refer to fits by ids local to that file. `addImportedComposition` then stores those fits and
 * relinks each ship to the id of its newly stored fit. On export, `compositionExportText` fills
 * the user's templates, or built-in ones, with placeholder values, and `compositionToXml` writes
 * the ships' distinct stored fits together with the composition. The two composables connect these
 * functions to the clipboard, the file pickers, snackbars and dialogs, and run the file reads and
 * writes on `Dispatchers.IO`.
 */
package ixlavik.ui.tournaments

import androidx.compose.foundation.layout.padding
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.unit.dp
import eve.data.EveData
import ixlavik.IxlavikContext
import ixlavik.formats.FitsImportResult
import ixlavik.formats.ParsedCompositionShip
import ixlavik.formats.XmlHandler
import ixlavik.formats.fitsToXml
import ixlavik.formats.toEft
import ixlavik.runCatchingExceptCancellation
import ixlavik.storage.StoredFit
import ixlavik.tournaments.Composition
import ixlavik.tournaments.Tournament
import ixlavik.ui.Icons
import ixlavik.ui.localSnackbarHost
import ixlavik.ui.tooltip
import ixlavik.ui.widgets.LocalStandardDialogs
import ixlavik.utils.NativeReadFilePickerDialog
import ixlavik.utils.NativeWriteFilePickerDialog
import ixlavik.utils.extensionFilenameFilter
import ixlavik.utils.setText
import java.io.File
import java.io.Reader
import javax.xml.parsers.SAXParserFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.xml.sax.InputSource

/**
 * A composition read from a fitting XML file; [fitIndexById] maps the file's fitIds to indices in the fits read.
 */
class ImportedComposition(val name: String, val note: String, val ships: List<ParsedCompositionShip>, val fitIndexById: Map<String, Int>)

/**
 * Reads the fits and the composition (null if the file has none) of a fitting XML file.
 */
fun loadCompositionFromXml(eveData: EveData, reader: Reader): Pair<FitsImportResult, ImportedComposition?> {
    /**
     * The handler gathers everything during the parse, so its fields are read only after `parse`
     * returns.
     */
    val handler = XmlHandler(eveData)
    SAXParserFactory.newInstance().newSAXParser().parse(InputSource(reader), handler)
    val fits = FitsImportResult(handler.readFitsCount, handler.fitsAndIds.map { it.first }, unsuccessful = handler.unparsed)
    /**
     * The file's own composition name is used when present, even if no ships were read. Otherwise
     * "Imported Composition" is used, but only when ships exist. With neither, the fits are
     * returned with a null composition.
     */
    val name = handler.compositionName ?: "Imported Composition".takeIf { handler.compositionShips.isNotEmpty() } ?: return fits to null
    /**
     * Fits without an id are skipped but still count as positions, e.g. ids [a, null, b] give
     * {a→0, b→2}. If an id repeats, `toMap` keeps the last index.
     */
    val fitIndexById = handler.fitsAndIds.withIndex().mapNotNull { (index, fitAndId) -> fitAndId.second?.let { it to index } }.toMap()
    /**
     * A missing note becomes an empty string.
     */
    return fits to ImportedComposition(name, handler.compositionNote?.toString().orEmpty(), handler.compositionShips, fitIndexById)
}

/**
 * Adds the fits, and a composition of [imported] whose ships are linked to the added fits.
 */
fun Tournament.addImportedComposition(importResult: FitsImportResult, imported: ImportedComposition): Composition {
    val fits = IxlavikContext.fits
    // The linking below depends on this call appending the new handles at the end of
    // `fits.handles`, in the same order as `importResult.fits`.
    fits.addImportedFits(importResult, importResult.fits)
    // The added fits' handles are appended in the order of the fits
    val addedHandles = fits.handles.takeLast(importResult.fits.size)
    val ships = imported.ships.map { ship ->
        val fitId = ship.fitId?.let { imported.fitIndexById[it] }?.let { addedHandles[it].fitId }
        Composition.Ship(IxlavikContext.eveData.shipType(ship.shipTypeId), ship.active, fitId)
    }
    return addComposition(imported.name, imported.note, ships)
}

/**
 * Gives null when the ship has no fit id or when either lookup gives null.
 */
private fun Composition.Ship.storedFit(): StoredFit? = fitId?.let(IxlavikContext.fits::handleById)?.let(IxlavikContext.fits::storedFitOf)

/**
 * Matches a placeholder such as {name}, capturing the word inside the braces.
 */
private val PlaceholderRegex = Regex("\\{(\\w+)}")

/**
 * A placeholder with no value in the map is left as written, e.g. "{foo}" stays "{foo}". A value
 * that is an empty string removes the placeholder.
 */
private fun String.filledWith(values: Map<String, String>) = PlaceholderRegex.replace(this) { values[it.groupValues[1]] ?: it.value }

/**
 * The composition as text, following the composition export options and templates in the settings.
 * Templates may use {name}, {cost} and {note}; the ship and fit templates also {index}, {ship}, {fit}
 * (the fit's name) and {status}; the fit template also {eft}.
 */
fun compositionExportText(tournament: Tournament, composition: Composition): String {
    val settings = IxlavikContext.settings
    val options = settings.compositionExportOptions
    val templates = settings.compositionExportTemplates
    val costs = tournament.rules.compositionRules.shipsCost(composition)
    // `costs` is indexed by slot, and the total sums only active ships. Substitutes and empty
    // slots add nothing.
    val total = composition.ships.indices.filter { composition[it]?.active == true }.sumOf { costs[it] }
    val values = mapOf(
        "name" to composition.name,
        "cost" to if (options.shipCost) total.toString() else "",
        "note" to if (options.note) composition.note else "",
    )
    // Empty slots are dropped, and inactive ships are kept only when `inactiveShips` is on. The
    // slot index is kept so {index} matches the slot number.
    val exported = composition.ships.withIndex().filter { (_, ship) -> (ship != null) && (ship.active || options.inactiveShips) }
    val shipValues = exported.map { (index, ship) ->
        val fit = ship!!.storedFit()
        // The ship's own "cost" replaces the composition total in this map, because the right-hand
        // map of `+` wins.
        fit to values + mapOf(
            "index" to "${index + 1}",
            "ship" to ship.shipType.name,
            "cost" to if (options.shipCost) costs[index].toString() else "",
            "fit" to if (options.fitName) fit?.name.orEmpty() else "",
            "status" to if (ship.active) "" else "substitute",
        )
    }
    // An empty header template falls back to just the composition name.
    val parts = mutableListOf(templates.header.ifEmpty { "{name}" }.filledWith(values))
    for ((_, shipValue) in shipValues) {
        // With `shipCost` on, slot index 2 with fit "X" and inactive status builds "{index}.
        // {ship} ({cost}): {fit} [{status}]", which becomes "3. <ship> (<cost>): X [substitute]".
        // The fit and status parts are added only when their values are non-empty.
        val builtIn = "{index}. {ship}" + (if (options.shipCost) " ({cost})" else "") +
            (if (shipValue["fit"]!!.isNotEmpty()) ": {fit}" else "") + (if (shipValue["status"]!!.isNotEmpty()) " [{status}]" else "")
        parts += templates.ship.ifEmpty { builtIn }.filledWith(shipValue)
    }
    if (options.fits) {
        val eftOptions = settings.regularFitExportOptions.eftExportOptions
        // Each stored fit is written once, using the values of the first ship that has it, even if
        // several ships share that fit.
        for ((fit, shipValue) in shipValues.filter { it.first != null }.distinctBy { it.first!!.id })
            // The default template's leading newline leaves a blank line before each EFT block
            // once the parts are joined.
            parts += templates.fit.ifEmpty { "\n{eft}" }.filledWith(shipValue + ("eft" to IxlavikContext.eveData.toEft(fit!!, eftOptions)))
    }
    // The built-in footer shows the total only with `shipCost` on, and the note only when `note`
    // is on and the note is not blank.
    val builtInFooter = listOfNotNull(
        "\nTotal: {cost}".takeIf { options.shipCost },
        "\n{note}".takeIf { options.note && composition.note.isNotBlank() },
    ).joinToString("")
    parts += templates.footer.ifEmpty { builtInFooter }.filledWith(values)
    // Parts that come out empty are dropped, so disabled sections do not leave blank lines.
    return parts.filter { it.isNotEmpty() }.joinToString("\n")
}

/**
 * The composition with its ships' fits, as a fitting XML file that [loadCompositionFromXml] reads.
 */
fun compositionToXml(composition: Composition): String =
    IxlavikContext.eveData.fitsToXml(composition.ships.mapNotNull { it?.storedFit() }.distinctBy { it.id }, composition)

// Copies the composition to the clipboard, or exports it to an XML file
@Composable
fun CompositionExportButtons(tournament: Tournament, composition: Composition) {
    val clipboard = LocalClipboardManager.current
    val snackbarHost = localSnackbarHost.current
    val dialogs = LocalStandardDialogs.current
    val coroutineScope = rememberCoroutineScope()
    // The save picker is composed only while this flag is true.
    var exporting by remember { mutableStateOf(false) }
    IconButton(
        onClick = {
            clipboard.setText(compositionExportText(tournament, composition))
            coroutineScope.launch { snackbarHost.showSnackbar("Copied \"${composition.name}\" to clipboard") }
        },
        modifier = Modifier.tooltip("Copy to Clipboard"),
    ) {
        Icons.Copy()
    }
    IconButton(onClick = { exporting = true }, modifier = Modifier.tooltip("Export to File")) {
        Icons.Share()
    }
    if (exporting) {
        NativeWriteFilePickerDialog(
            title = "Export Composition",
            suggestedFilename = "${composition.name}.xml",
            filenameFilter = extensionFilenameFilter(ignoreCase = true, "xml"),
        ) { file ->
            exporting = false
            if (file != null) coroutineScope.launch {
                // The XML is built on the caller's dispatcher; only the file write moves to
                // `Dispatchers.IO`.
                val xml = compositionToXml(composition)
                // Write failures are shown in an error dialog, while coroutine cancellation is
                // left to propagate.
                runCatchingExceptCancellation { withContext(Dispatchers.IO) { file.writeText(xml) } }
                    .onSuccess { snackbarHost.showSnackbar("Exported \"${composition.name}\" to ${file.name}") }
                    .onFailure { dialogs.showErrorDialog("Could not write ${file.path}:\n${it.message ?: it}") }
            }
        }
    }
}

// Imports a composition, with its fits, from an XML file into the tournament, and shows it
@Composable
fun ImportCompositionButton(tournament: Tournament, onShowComposition: (Composition) -> Unit) {
    val snackbarHost = localSnackbarHost.current
    val dialogs = LocalStandardDialogs.current
    val coroutineScope = rememberCoroutineScope()
    // The open picker is composed only while this flag is true.
    var picking by remember { mutableStateOf(false) }
    TextButton(onClick = { picking = true }) {
        Icons.ImportFromFile()
        Text("Import from File", Modifier.padding(start = 4.dp))
    }
    // Until the user clicks the button, nothing besides the button itself is composed.
    if (!picking)
        return
    NativeReadFilePickerDialog(title = "Import Composition", filenameFilter = extensionFilenameFilter(ignoreCase = true, "xml")) { file: File? ->
        picking = false
        if (file != null) coroutineScope.launch {
            // A read or parse failure shows an error dialog and ends the coroutine, so the fits
            // and composition are only used after a successful read.
            val (fits, imported) = runCatchingExceptCancellation {
                withContext(Dispatchers.IO) { file.reader(Charsets.UTF_8).use { loadCompositionFromXml(IxlavikContext.eveData, it) } }
            }.getOrElse {
                dialogs.showErrorDialog("Could not read ${file.name}:\n${it.message ?: it}")
                return@launch
            }
            // A file that holds fits but no composition adds nothing, not even its fits.
            if (imported == null) {
                dialogs.showErrorDialog("${file.name} holds no composition")
                return@launch
            }
            // Fits that could not be parsed are reported, but the import still goes ahead with the
            // fits that were read.
            if (fits.unsuccessful.isNotEmpty())
                dialogs.showInfoDialog("${fits.unsuccessful.size} of ${fits.totalFitsCount} fit(s) could not be imported:\n" +
                    fits.unsuccessful.joinToString("\n") { "${it.name} (${it.shipTypeName})" })
            // The composition and its fits are added to the tournament, and the new composition is
            // opened at once.
            onShowComposition(tournament.addImportedComposition(fits, imported))
            snackbarHost.showSnackbar("Imported \"${imported.name}\" with ${fits.fits.size} fit(s)")
        }
    }
}
