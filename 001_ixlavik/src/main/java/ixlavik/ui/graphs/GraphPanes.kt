/*
 * Graph panes that plot a value against the distance to a target, one line per fit. Each public
 * pane reads its settings, then passes RangeGraphPane a label, a formatter, a series function and
 * its own controls. RangeGraphPane keeps the fit list, shared through localGraphFitHandles or held
 * by itself. It loads each fit asynchronously and samples every series at evenly spaced distances.
 * A fit's legend dot and line use the same colour, picked by its position in the list. AddFitField
 * appends fits through an auto-suggest field that leaves out fits already in the list.
 */
package ixlavik.ui.graphs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Checkbox
import androidx.compose.material.Divider
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.unit.dp
import compose.input.KeyShortcut
import compose.widgets.AutoSuggestTextField
import compose.widgets.AutoSuggestTextFieldProvider
import compose.widgets.GridScope
import eve.data.SensorType
import eve.data.asCapacitorEnergyPerSecond
import eve.data.asDistance
import eve.data.fractionAsPercentage
import eve.data.toDecimalWithSignificantDigitsAtMost
import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.OutlinedTextField
import ixlavik.utils.OutlinedDropdownField

/**
 * Number of intervals, so each line has 201 points, from distance 0 up to the axis maximum
 * inclusive.
 */
private const val SAMPLES = 200

// The fits shown by every pane of a graphs window; a pane outside the window keeps its own, starting with its fit
internal val localGraphFitHandles = staticCompositionLocalOf<SnapshotStateList<FitHandle>?> { null }

@Composable
fun EnergyNeutralizationGraphPane(initialFitHandle: FitHandle) {
    // The delegated reads below subscribe the pane to these settings, so the series lambda is
    // rebuilt with the current values whenever one changes.
    val settings = IxlavikContext.settings.graphs.neutralization
    val includeDrones by settings.includeDrones
    val includeNosferatus by settings.includeNosferatus
    RangeGraphPane(
        initialFitHandle = initialFitHandle,
        valueLabel = "Energy neutralized",
        formatValue = { it.asCapacitorEnergyPerSecond() },
        series = { energyNeutralizationSeries(it, includeDrones, includeNosferatus) },
    ) {
        // The checkbox receives the setting's state itself, so toggling writes straight into the
        // settings.
        CheckboxWithText("Include drones", settings.includeDrones)
        CheckboxWithText("Include Nosferatus", settings.includeNosferatus)
    }
}

@Composable
fun RemoteRepairsGraphPane(initialFitHandle: FitHandle) {
    // Read through `.value` inside the series lambda, which RangeGraphPane calls during
    // composition, so changes still reach the graph.
    val includeRepairBots = IxlavikContext.settings.graphs.includeRepairBots
    RangeGraphPane(
        initialFitHandle = initialFitHandle,
        valueLabel = "Repaired",
        formatValue = { toDecimalWithSignificantDigitsAtMost(it, 3) + " HP/s" },
        series = { remoteRepairsSeries(it, includeRepairBots.value) },
    ) {
        CheckboxWithText("Include repair bots", includeRepairBots)
    }
}

@Composable
fun WebificationGraphPane(initialFitHandle: FitHandle) {
    val includeWebDrones = IxlavikContext.settings.graphs.includeWebDrones
    // The y axis reaches at least 1.0 (100%), so a small slowdown is not stretched to fill the
    // graph.
    RangeGraphPane(
        initialFitHandle = initialFitHandle,
        valueLabel = "Target speed factor",
        formatValue = { it.fractionAsPercentage(0) },
        minValueAxisMax = 1.0,
        series = { webificationSeries(it, includeWebDrones.value) },
    ) {
        CheckboxWithText("Include web drones", includeWebDrones)
    }
}

@Composable
fun EcmEffectivenessGraphPane(initialFitHandle: FitHandle) {
    val settings = IxlavikContext.settings.graphs.ecm
    val includeDrones by settings.includeDrones
    val showChanceToJam by settings.showChanceToJam
    // Writable delegates: assigning to these variables writes the settings.
    var sensorType by settings.virtualTargetSensorType
    var sensorStrength by settings.virtualTargetSensorStrength
    // For ECM strength the y axis reaches at least the target's sensor strength, so the height at
    // which a jam becomes possible stays on the graph.
    RangeGraphPane(
        initialFitHandle = initialFitHandle,
        valueLabel = if (showChanceToJam) "Chance to jam" else "ECM strength",
        formatValue = { if (showChanceToJam) it.fractionAsPercentage(0) else toDecimalWithSignificantDigitsAtMost(it, 3) },
        minValueAxisMax = if (showChanceToJam) 1.0 else sensorStrength,
        series = { ecmSeries(it, includeDrones, sensorType, sensorStrength, showChanceToJam) },
    ) {
        CheckboxWithText("Include drones", settings.includeDrones)
        CheckboxWithText("Show chance to jam", settings.showChanceToJam)
        // Entry names are lowercased and then capitalised, so "ABC" is shown as "Abc".
        OutlinedDropdownField(
            items = SensorType.entries,
            selectedItem = sensorType,
            onItemSelected = { _, type -> sensorType = type },
            itemToString = { it.name.lowercase().replaceFirstChar(Char::uppercase) },
            label = "Target sensor type",
        )
        // The field keeps its own text, so partial or invalid input stays visible. Since
        // `remember` has no key, a change made to the setting elsewhere does not reset it.
        var strengthText by remember { mutableStateOf(toDecimalWithSignificantDigitsAtMost(sensorStrength, 6)) }
        // Only a parsable number above zero updates the setting. "0", "-2" or "abc" stay in the
        // field while the graph keeps the last valid strength.
        IxlavikTheme.OutlinedTextField(
            value = strengthText,
            onValueChange = { text ->
                strengthText = text
                text.toDoubleOrNull()?.takeIf { it > 0 }?.let { sensorStrength = it }
            },
            label = { Text("Target sensor strength") },
            singleLine = true,
        )
    }
}

/**
 * The whole row is toggleable, and the checkbox's own handler is null, so a click anywhere on the
 * row flips the state exactly once.
 */
@Composable
private fun CheckboxWithText(text: String, state: MutableState<Boolean>) {
    Row(
        Modifier.fillMaxWidth().toggleable(value = state.value, onValueChange = { state.value = it }),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = state.value, onCheckedChange = null, colors = IxlavikTheme.colors.checkboxColors())
        Text(text, Modifier.padding(start = IxlavikTheme.spacing.small))
    }
}

/**
 * A graph of a value against the distance to the target, one line per fit, with the list of fits and the pane's
 * [controls] on its left.
 */
@Composable
private fun RangeGraphPane(
    initialFitHandle: FitHandle,
    valueLabel: String,
    formatValue: (Double) -> String,
    series: (Fit) -> RangeSeries,
    minValueAxisMax: Double = 0.0,
    controls: @Composable ColumnScope.() -> Unit,
) {
    // Panes inside a graphs window share one list; otherwise the pane remembers its own list,
    // seeded with its initial fit.
    val fitHandles = localGraphFitHandles.current ?: remember { mutableStateListOf(initialFitHandle) }
    IxlavikContext.fits.handlesKey  // Read so that deleted fits are dropped
    // Keeps a handle only while its id still maps to that same handle object; the list itself is
    // left unchanged.
    val shownFitHandles = fitHandles.filter { IxlavikContext.fits.handleById(it.fitId) === it }

    Row(Modifier.fillMaxSize()) {
        Column(
            Modifier.width(300.dp).fillMaxHeight().padding(end = IxlavikTheme.spacing.small * 2),
            verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small),
        ) {
            Text("Fits", style = MaterialTheme.typography.subtitle2)
            // The index here and the index of each line below come from the same order of shown
            // handles, so a dot's colour matches its line.
            shownFitHandles.forEachIndexed { index, fitHandle ->
                key(fitHandle) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Removes from the underlying list; in a graphs window that removes the
                        // fit from every pane.
                        IconButton(onClick = { fitHandles.remove(fitHandle) }, Modifier.size(32.dp)) { Icons.Close() }
                        Box(Modifier.size(12.dp).clip(CircleShape).background(graphLineColors[index % graphLineColors.size]))
                        Spacer(Modifier.width(IxlavikTheme.spacing.small))
                        GraphsWindowFitRowLabel(this, fitHandle, fitHandle.name)
                    }
                }
            }
            // Keyed on the list size so the add field starts fresh, with empty text, after each
            // addition or removal.
            key(fitHandles.size) {
                // Excludes every handle in the list, including those currently not shown.
                AddFitField(excluded = fitHandles, onFitAdded = { fitHandles.add(it) })
            }
            Divider(Modifier.padding(vertical = IxlavikTheme.spacing.small))
            controls()
        }

        // Each fit is null until engineFitOf returns. Keying on the handle keeps each loader tied
        // to its fit as the list changes.
        val fits = shownFitHandles.map { fitHandle ->
            key(fitHandle) {
                produceState<Fit?>(null, fitHandle) { value = IxlavikContext.fits.engineFitOf(fitHandle) }.value
            }
        }
        // Fits still loading have a null series and draw no line, but they keep their place, so
        // the colour indices stay aligned.
        val fitSeries = fits.map { fit -> fit?.let(series) }
        // A little past the farthest reach, so that an effect without falloff is seen to end
        val distanceMax = fitSeries.maxOfOrNull { it?.reach ?: 0.0 }?.takeIf { it > 0 }?.times(1.1) ?: 10_000.0
        // Points are evenly spaced: with a farthest reach of 20,000 m the axis ends at 22,000 m
        // and samples fall every 110 m.
        val lines = fitSeries.mapIndexedNotNull { index, rangeSeries ->
            rangeSeries ?: return@mapIndexedNotNull null
            val points = (0..SAMPLES).map { sample ->
                val distance = distanceMax * sample / SAMPLES
                distance to rangeSeries.valueAt(distance)
            }
            // Same colour rule as the legend dot, based on the fit's position in the shown list.
            GraphLine(graphLineColors[index % graphLineColors.size], points)
        }
        // The highest value over all points of all lines; with no lines it is 0.
        val valueMax = lines.flatMap { line -> line.points.map { it.second } }.maxOrNull() ?: 0.0
        // Adds 5% headroom but never goes below minValueAxisMax. A peak of 40 gives 42, and a peak
        // of 0.8 with a minimum of 1.0 gives 1.0. A non-positive result falls back to 1.0.
        LineGraph(
            lines = lines,
            xMax = distanceMax,
            yMax = maxOf(valueMax * 1.05, minValueAxisMax).takeIf { it > 0 } ?: 1.0,
            xLabel = "Distance",
            yLabel = valueLabel,
            formatX = { it.asDistance() },
            formatY = formatValue,
            modifier = Modifier.weight(1f).fillMaxHeight(),
        )
    }
}

/**
 * The GridCellScope receiver handed to GraphsWindowAddFitCell when it draws the placeholder.
 */
private object FitCell : GridScope.GridCellScope

@Composable
private fun AddFitField(excluded: List<FitHandle>, onFitAdded: (FitHandle) -> Unit) {
    // Blank text lists every fit by name, ignoring case; any other text goes to queryFits. Fits
    // already in the list are dropped from either result.
    val suggestions: suspend (String) -> List<FitHandle> = remember(excluded) {
        { text ->
            val fits = IxlavikContext.fits
            val found = if (text.isBlank()) fits.handles.sortedBy { it.name.lowercase() } else IxlavikContext.queryFits(text)
            found.filter { it !in excluded }
        }
    }
    // Enter or Tab submits a suggestion, and only submitting adds the fit; merely selecting one
    // has no effect.
    AutoSuggestTextField(
        suggestItem = { fitHandle -> Row { GraphsWindowFitRowLabel(this, fitHandle, fitHandle.name) } },
        shortcut = KeyShortcut.anyEnter() + KeyShortcut(Key.Tab),
        suggestionSource = suggestions,
        suggestionText = FitHandle::name,
        onSuggestionSelected = { },
        onSuggestionSubmitted = { _, fitHandle -> onFitAdded(fitHandle) },
        modifier = Modifier.fillMaxWidth(),
        noSuggestionsContent = { Text("No matching fits") },
        textFieldProvider = AutoSuggestTextFieldProvider { value, onValueChange, textFieldModifier ->
            IxlavikTheme.OutlinedTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = textFieldModifier.fillMaxWidth(),
                placeholder = { GraphsWindowAddFitCell(FitCell) },
                singleLine = true,
            )
        },
    )
}
