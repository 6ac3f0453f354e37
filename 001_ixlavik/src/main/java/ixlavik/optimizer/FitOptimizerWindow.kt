/*
 * Shows the optimizer window for one fit. The user picks a goal, the allowed modules, a price
 * limit and a permission for each slot. Clicking Optimize hands all of it to optimizeFit together
 * with the FitOptimizer and the job state. The fit's progress, scores and best modules are then
 * read back from that FitOptimizer. The settings live in one MutableState of OptimizationParams,
 * which holds one MutableState per slot permission. A non-null optimizationJob means a run is
 * going, and that disables the controls.
 */
package ixlavik.optimizer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.Checkbox
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.rememberWindowState
import compose.utils.ProvideEnabledLocalContentAlpha
import compose.widgets.GridScope
import compose.widgets.SimpleGrid
import eve.data.ModuleSlotType
import eve.data.slotAtIndex
import eve.data.toDecimalWithSignificantDigitsAtMost
import eve.data.utils.valueByEnum
import ixlavik.FitToolWindow
import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.localIxlavikWindowManager
import ixlavik.tournaments.tournamentDescriptorById
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.OutlinedTextField
import ixlavik.utils.OutlinedDropdownField
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch

// The fit optimizer window, shown for a fit (Cmd+O in a fit window)
fun FitOptimizerWindow() = FitToolWindow(
    title = { "Optimize ${it.name}" },
    state = { rememberWindowState(size = DpSize(900.dp, 800.dp)) },
) { fitHandle ->
    key(fitHandle) {
        // produceState starts at null, so the content appears only once engineFitOf has returned.
        // key(fitHandle) drops that state when the window is shown for another fit.
        val fit by produceState<Fit?>(null) { value = IxlavikContext.fits.engineFitOf(fitHandle) }
        fit?.let { FitOptimizerContent(it) }
    }
}

@Composable
fun rememberShowFitOptimizerWindow(fitHandle: FitHandle): () -> Unit {
    val windowManager = localIxlavikWindowManager.current
    // Remembered per window manager and handle, so recompositions get the same lambda back.
    return remember(windowManager, fitHandle) { { windowManager.fitOptimizerWindow.show(fitHandle) } }
}

/**
 * The goals offered, with their names in the goal menu.
 */
private fun optimizationGoals(fit: Fit): List<Pair<String, OptimizationGoal>> = with(OptimizationGoal) {
    // For one layer, builds two resistance goals and four combined EHP-and-resistance goals, one
    // for each pair of the lowest and layerEhp flags (true/true, true/false, false/true,
    // false/false). The menu names carry the layer as a prefix, as in "Shield: " followed by the
    // goal's name.
    fun layerGoals(layer: String, shield: Boolean): List<Pair<String, OptimizationGoal>> {
        val resistanceGoals = if (shield) listOf(lowestShieldResistance, shieldResistanceFactor)
            else listOf(lowestArmorResistance, armorResistanceFactor)
        val dualGoals = listOf(true, false).flatMap { lowest ->
            listOf(true, false).map { layerEhp ->
                if (shield) ehpAndShieldResistance(fit, lowest, layerEhp) else ehpAndArmorResistance(fit, lowest, layerEhp)
            }
        }
        return (resistanceGoals + dualGoals).map { "$layer: ${it.name}" to it }
    }
    // The menu lists the three EHP goals first, then six shield goals, then six armor goals, for
    // fifteen in all. The first one, totalEhp, is the default used for params and saConfig.
    listOf(totalEhp, shieldEhp, armorEhp).map { it.name to it } + layerGoals("Shield", true) + layerGoals("Armor", false)
}

/**
 * SlotRows looks titles up with getValue. So every slot type that has slots in the params needs an
 * entry here.
 */
private val SlotTypeTitles = mapOf(
    ModuleSlotType.HIGH to "High Slots",
    ModuleSlotType.MEDIUM to "Medium Slots",
    ModuleSlotType.LOW to "Low Slots",
    ModuleSlotType.RIG to "Rig Slots",
)

/**
 * Maps a permission to the tri-state box: no change is Off, Any is On and Variations is
 * Indeterminate.
 */
private fun AllowedSlotChange?.toggleableState() = when (this) {
    null -> ToggleableState.Off
    AllowedSlotChange.Any -> ToggleableState.On
    AllowedSlotChange.Variations -> ToggleableState.Indeterminate
}

@Composable
private fun FitOptimizerContent(fit: Fit) {
    val settings = IxlavikContext.settings.fitOptimizer
    val goals = remember(fit) { optimizationGoals(fit) }
    // Remembered per fit. Each slot permission is its own MutableState, so a click in SlotRows
    // changes one slot without copying the whole OptimizationParams.
    val params = remember(fit) {
        mutableStateOf(
            OptimizationParams(
                fit = fit,
                optimizationGoal = goals.first().second,
                allowedModules = AllowedModules.Tech2,
                // Weapons and other high-slot modules are kept unless the user says otherwise
                allowedSlotChangesBySlotType = valueByEnum { slotType ->
                    List(fit.modules.slotCount(slotType)) {
                        mutableStateOf(if (slotType == ModuleSlotType.HIGH) null else AllowedSlotChange.Any)
                    }
                },
                priceLimit = settings.priceLimit,
                priceLimitEnabled = settings.priceLimitEnabled,
            )
        )
    }
    // This initial schedule comes from the default goal. Each run replaces it with one built for
    // the goal chosen at that moment.
    val saConfig = remember(fit) { mutableStateOf(settings.simulatedAnnealingConfig(goals.first().second.defaultTempRange(fit))) }
    val optimizer = remember(fit) { FitOptimizer() }
    val optimizationJob = remember(fit) { mutableStateOf<Job?>(null) }
    var error by remember(fit) { mutableStateOf<String?>(null) }
    val coroutineScope = rememberCoroutineScope()
    // The job goes back to null when the run fails (in the catch below) or after a cancel has
    // finished.
    val running = optimizationJob.value != null
    val currentParams = params.value
    val goal = currentParams.optimizationGoal

    // Launched in the composition's scope, so the run is cancelled when this content leaves the
    // composition. CancellationException is rethrown, so a cancel is not shown as an error and the
    // coroutine still ends as cancelled. Any other exception shows its message, or its toString
    // when the message is null, and clears the job so the controls come back.
    fun optimize() {
        error = null
        optimizationJob.value = coroutineScope.launch {
            try {
                saConfig.value = settings.simulatedAnnealingConfig(goal.defaultTempRange(fit))
                optimizeFit(optimizer, fit, params, saConfig, optimizationJob)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = e.message ?: e.toString()
                optimizationJob.value = null
            }
        }
    }

    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small)) {
        ProvideEnabledLocalContentAlpha(!running) {
            Column(verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small)) {
                Row(horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small)) {
                    OutlinedDropdownField(
                        items = goals,
                        selectedItem = goals.first { it.second == goal },
                        onItemSelected = { _, item -> params.value = params.value.copy(optimizationGoal = item.second) },
                        itemToString = { it.first },
                        label = "Goal",
                        modifier = Modifier.weight(1f),
                    )
                    val activeTournament = IxlavikContext.settings.activeTournamentId?.let { tournamentDescriptorById[it] }
                    // Only module choices the active tournament rules allow are offered. If the
                    // current choice is no longer among them, the field shows Any. The params keep
                    // the old value until the user picks another.
                    val moduleChoices = AllowedModules.entries.filter { it.available(IxlavikContext.tournaments.activeRules) }
                    OutlinedDropdownField(
                        items = moduleChoices,
                        selectedItem = currentParams.allowedModules.takeIf { it in moduleChoices } ?: AllowedModules.Any,
                        onItemSelected = { _, item -> params.value = params.value.copy(allowedModules = item) },
                        itemToString = { it.displayName(activeTournament) },
                        label = "Modules",
                        modifier = Modifier.weight(1f),
                    )
                }
                // A goal may add its own controls to this column.
                goal.extraUi?.invoke(this)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // These boxes appear only when the goal offers the choice.
                    if (goal.activeModulesInclusionChoice) {
                        CheckboxWithText("Active modules", currentParams.allowFittingActiveModules) {
                            params.value = params.value.copy(allowFittingActiveModules = it)
                        }
                    }
                    if (goal.rahInclusionChoice) {
                        CheckboxWithText("Reactive Armor Hardener", currentParams.allowFittingRah) {
                            params.value = params.value.copy(allowFittingRah = it)
                        }
                    }
                    CheckboxWithText("Price limit", currentParams.priceLimitEnabled) {
                        // Written to the settings as well, and new params are built from the
                        // settings, so the next window starts with this choice.
                        settings.priceLimitEnabled = it
                        params.value = params.value.copy(priceLimitEnabled = it)
                    }
                    // The field keeps the raw text and shows the limit in millions with at most
                    // six significant digits. Only text that parses to a non-negative number
                    // updates the settings and params, scaled by 1e6: "12.5" becomes 12,500,000.
                    // Text that does not parse stays in the field, and the last valid limit
                    // remains.
                    var priceLimitText by remember { mutableStateOf(toDecimalWithSignificantDigitsAtMost(settings.priceLimit / 1e6, 6)) }
                    IxlavikTheme.OutlinedTextField(
                        value = priceLimitText,
                        onValueChange = { text ->
                            priceLimitText = text
                            text.toDoubleOrNull()?.takeIf { it >= 0 }?.let {
                                settings.priceLimit = it * 1e6
                                params.value = params.value.copy(priceLimit = it * 1e6)
                            }
                        },
                        label = { Text("Million ISK") },
                        singleLine = true,
                        modifier = Modifier.width(160.dp),
                    )
                }
            }
        }
        // Takes the height left over and scrolls. The columns are permission, icon, current name
        // (the flexible column), best icon and best name.
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) {
            SimpleGrid(columnWidths = listOf(110.dp, 32.dp, 200.dp, 32.dp, 260.dp), flexColumn = 2) {
                SlotRows(fit, currentParams, optimizer, enabled = !running)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small)) {
            LinearProgressIndicator(optimizer.progress.toFloat(), Modifier.weight(1f))
            // Up to five significant digits, or "-" while there is no score yet.
            fun format(score: Double?) = score?.let { toDecimalWithSignificantDigitsAtMost(it, 5) } ?: "-"
            Text("Score: ${format(optimizer.initialScore)} → ${format(optimizer.bestScore)}")
            if (running) {
                // The run is over only once its chains have stopped
                Button(onClick = {
                    coroutineScope.launch {
                        // The job is cleared only after cancelAndJoin returns, so Optimize is not
                        // offered again until then.
                        optimizationJob.value?.cancelAndJoin()
                        optimizationJob.value = null
                    }
                }) { Text("Cancel") }
            } else {
                Button(onClick = ::optimize) { Text("Optimize") }
            }
            // Needs a best result and no running job. applyBestTo makes it a single edit that can
            // be undone.
            Button(onClick = { optimizer.applyBestTo(fit) }, enabled = !running && (optimizer.bestModules != null)) {
                Text("Apply to Fit")
            }
        }
        error?.let { Text(it, color = MaterialTheme.colors.error) }
    }
}

@Composable
private fun CheckboxWithText(text: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Checkbox(checked, onCheckedChange, colors = IxlavikTheme.colors.checkboxColors())
    Text(text, Modifier.padding(end = IxlavikTheme.spacing.small))
}

/**
 * A section per slot type: the permission, the current module and the best module found for each
 * slot; then the subsystems and tactical mode, which the optimizer keeps.
 */
@Composable
private fun GridScope.SlotRows(fit: Fit, params: OptimizationParams, optimizer: FitOptimizer, enabled: Boolean) {
    // Counts rows across every section, so each row gets its own index in the grid.
    var rowIndex = 0
    val bestModules = optimizer.bestModules
    for (slotType in ModuleSlotType.entries) {
        val slotStates = params.allowedSlotChangesBySlotType[slotType]
        // Slot types this fit has no slots of get no section.
        if (slotStates.isEmpty())
            continue
        row(rowIndex++, defaultRowModifier) {
            cell(0, span = 5) { SectionTitleCellContent(SlotTypeTitles.getValue(slotType)) }
        }
        slotStates.forEachIndexed { index, slotState ->
            val slot = slotAtIndex(slotType, index)
            val module = fit.modules.inSlot(slot)
            row(rowIndex++, defaultRowModifier) {
                // Clicks cycle through None, Any and, for a slot with a module, Variants
                cell(0, modifier = Modifier.clickable(enabled = enabled) {
                    slotState.value = when (slotState.value) {
                        null -> AllowedSlotChange.Any
                        // An empty slot skips Variations. The optimizer draws variations from the
                        // current module, so an empty slot would get no candidates.
                        AllowedSlotChange.Any -> if (module != null) AllowedSlotChange.Variations else null
                        AllowedSlotChange.Variations -> null
                    }
                }) {
                    AllowedSlotChangeCellContent(slotState.value.toggleableState())
                }
                cell(1) { module?.let { ModuleRowTypeIconCell(it)(this) } }
                cell(2) { ModuleRowNameCell(module)(this) }
                // Only slots the optimizer could change appear in bestModules. A null value there
                // means the best fit leaves the slot empty, which is shown as "Empty Slot". The
                // name is in the secondary color when it differs from the module now in the slot.
                if ((bestModules != null) && (slot in bestModules)) {
                    val best = bestModules[slot]
                    cell(3) { best?.let { Icons.EveItemType(it) } }
                    cell(4) {
                        Text(
                            text = best?.name ?: "Empty Slot",
                            color = if (best != module?.type) MaterialTheme.colors.secondary else MaterialTheme.colors.onSurface,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
    // These rows have no permission cell, since nothing here can be switched.
    val subsystems = fit.subsystemByKind?.values.orEmpty()
    if (subsystems.isNotEmpty()) {
        row(rowIndex++, defaultRowModifier) { cell(0, span = 5) { SectionTitleCellContent("Subsystems") } }
        for (subsystem in subsystems) {
            row(rowIndex++, defaultRowModifier) {
                cell(1) { SubsystemIconCellContent(subsystem) }
                cell(2) { SubsystemNameCellContent(subsystem) }
            }
        }
    }
    // The last row, so rowIndex is not advanced.
    fit.tacticalMode?.let { tacticalMode ->
        row(rowIndex, defaultRowModifier) {
            cell(1) { ItemRowTypeIconCell(tacticalMode)(this) }
            cell(2) { TacticalModeCellContent(tacticalMode)(this) }
        }
    }
}
