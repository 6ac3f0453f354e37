/*
 * Lets the user mutate fitted modules or a drone group with a mutaplasmid, change the roll of each
 * mutated attribute, or go back to the base type, with every change made as an undoable fit edit.
 * A MutationTarget says where the types live: its `types` reads the current types, and its
 * `setTypes` refits them inside a fitting-engine modification. mutationAction turns a per-type
 * mapping into a perform/revert pair, and the three public action builders supply that mapping.
 * Open editors are kept in the module-level shownMutationEditors state list. The context-menu
 * entries add targets to that list, and MutationEditorWindows shows one dialog for each target of
 * a fit.
 */
package ixlavik.ui.fiteditor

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
import androidx.compose.material.Slider
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.rememberDialogState
import eve.data.Attribute
import eve.data.DroneType
import eve.data.ModuleOrDroneType
import eve.data.ModuleSlotType
import eve.data.ModuleType
import eve.data.Mutaplasmid
import eve.data.rawAttributeValueToStringWithUnits
import ixlavik.IxlavikContext
import ixlavik.IxlavikDialogWindow
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine.ModificationScope
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.TextField
import java.math.BigDecimal
import java.math.MathContext

/**
 * The fitted items a mutation changes: the modules of a slot group, or a drone group.
 */
sealed interface MutationTarget {
    val fit: Fit
    /**
     * The current types of the targeted items, in target order; empty slots or a missing drone
     * group add nothing.
     */
    val types: List<ModuleOrDroneType>
    /**
     * Replaces the targeted items with the given types, taking one type per target position; it
     * runs only inside a ModificationScope.
     */
    fun ModificationScope.setTypes(types: List<ModuleOrDroneType>)
}

/**
 * Targets the modules at the given slot positions of one slot type; as a data class, equal fit,
 * slot type and indices make an equal target.
 */
data class ModulesMutationTarget(override val fit: Fit, val slotType: ModuleSlotType, val indices: List<Int>) : MutationTarget {
    override val types get() = indices.mapNotNull { fit.modules.inSlot(slotType, it)?.type }

    /**
     * Each slot is emptied and refitted at the same index, and an empty slot is skipped.
     */
    override fun ModificationScope.setTypes(types: List<ModuleOrDroneType>) = indices.forEachIndexed { i, index ->
        val old = fit.modules.inSlot(slotType, index) ?: return@forEachIndexed
        removeModule(fit, slotType, index)
        val module = fitModule(fit, types[i] as ModuleType, index)
        // Refitting yields a new module, so the old module's state and loaded charge are copied
        // onto it.
        setModuleState(module, old.state)
        old.loadedCharge?.let { setCharge(module, it.type) }
    }
}

/**
 * Targets the drone group at this position in the fit's drone list.
 */
data class DroneMutationTarget(override val fit: Fit, val index: Int) : MutationTarget {
    /**
     * Holds at most one type, and is empty when no group is at the index.
     */
    override val types get() = listOfNotNull(fit.drones.all.getOrNull(index)?.type)

    override fun ModificationScope.setTypes(types: List<ModuleOrDroneType>) {
        // The group must exist here, because the `[]` lookup throws when the index is out of
        // range.
        val old = fit.drones.all[index]
        removeDroneGroup(fit, old)
        // `single()` requires exactly one type. The new group keeps the old group's size, list
        // position and active flag.
        setDroneGroupActive(addDroneGroup(fit, types.single() as DroneType, old.size, index), old.isActive)
    }
}

/**
 * The unmutated type of a mutated type, otherwise the type itself. This lets a re-mutation or
 * revert always start from the base, so the old rolls don't carry over.
 */
private val ModuleOrDroneType.baseType get() = mutation?.baseType ?: this

/**
 * Dispatches on the concrete kind because initiallyMutatedWith is called separately on modules and
 * drones; any other kind is returned unchanged.
 */
private fun ModuleOrDroneType.initiallyMutated(mutaplasmid: Mutaplasmid): ModuleOrDroneType = when (this) {
    is ModuleType -> initiallyMutatedWith(mutaplasmid)
    is DroneType -> initiallyMutatedWith(mutaplasmid)
    else -> this
}

/**
 * Unmutated types come back unchanged. For a mutated type it rebuilds the type with the same
 * mutaplasmid and name, and adding the pair to the map replaces this attribute's old roll while
 * keeping the others.
 */
private fun ModuleOrDroneType.withRoll(attribute: Attribute<*>, value: Double): ModuleOrDroneType {
    val mutation = mutation ?: return this
    val values = mutation.attributeValues + (attribute to value)
    val eveData = IxlavikContext.eveData
    return when (this) {
        is ModuleType -> mutated(eveData, mutation.mutaplasmid, name, values)
        is DroneType -> mutated(eveData, mutation.mutaplasmid, name, values)
        else -> this
    }
}

/**
 * Replaces the target's types; equal types get the same new type, so a slot group stays one group.
 */
private fun mutationAction(target: MutationTarget, newType: (ModuleOrDroneType) -> ModuleOrDroneType): FitEditingAction? {
    val prev = target.types
    // newType runs once per distinct type, so equal types map to the same new type: [A, A, B]
    // gives two calls and [A', A', B'].
    val newTypes = prev.distinct().associateWith(newType)
    val new = prev.map(newTypes::getValue)
    // No action is returned when nothing changes, for example when reverting types that are
    // already unmutated.
    if (new == prev) return null
    // Both type lists are fixed now, so undo and redo reapply exactly these types.
    return fitEditingAction(perform = { with(target) { setTypes(new) } }, revert = { with(target) { setTypes(prev) } })
}

/**
 * Starting from the base type means that choosing a mutaplasmid for an already mutated type throws
 * away its earlier rolls.
 */
fun mutateAction(target: MutationTarget, mutaplasmid: Mutaplasmid) =
    mutationAction(target) { it.baseType.initiallyMutated(mutaplasmid) }

fun setMutationRollAction(target: MutationTarget, attribute: Attribute<*>, value: Double) =
    mutationAction(target) { it.withRoll(attribute, value) }

fun revertMutationAction(target: MutationTarget) = mutationAction(target) { it.baseType }

/**
 * The slot context menu entries for mutating the type of [target].
 */
fun mutationContextActions(target: MutationTarget, type: ModuleOrDroneType, editActions: FitEditorEditActions): List<SlotContextAction> {
    // Decides whether an unmutated type gets the "Mutate…" entry.
    val canMutate = IxlavikContext.eveData.mutaplasmidsFor(type).isNotEmpty()
    // A target is added only if it is not already listed, so a second click doesn't open a
    // duplicate window.
    val show = { if (target !in shownMutationEditors) shownMutationEditors.add(target) }
    // Mutated types get edit and revert; other types that have mutaplasmids get "Mutate…", which
    // opens the same editor in its picker mode.
    return when {
        type.mutation != null -> listOf(
            SlotContextAction("Edit Mutation", action = show),
            SlotContextAction("Revert Mutation") { editActions.editFit { revertMutationAction(target) } },
        )
        canMutate -> listOf(SlotContextAction("Mutate…", action = show))
        else -> emptyList()
    }
}

/**
 * A Compose state list shared by all fits, so adding or removing a target recomposes
 * MutationEditorWindows.
 */
private val shownMutationEditors = mutableStateListOf<MutationTarget>()

@Composable
fun MutationEditorWindows(fit: Fit) {
    val editActions = fitEditorEditActions(fit, fitEditorUndoRedoQueueOf(fit))
    // The loop walks a filtered copy, so removing a stale target inside it doesn't disturb the
    // iteration.
    for (target in shownMutationEditors.filter { it.fit == fit }) {
        // Only the first type is shown, but edits still go through the whole target. A target
        // whose items are gone is dropped instead of shown.
        val type = target.types.firstOrNull()
        if (type == null) {
            shownMutationEditors.remove(target)
            continue
        }
        // Keying on the target keeps each window's remembered dialog state tied to its own target
        // as other windows open and close.
        key(target) {
            IxlavikDialogWindow(
                onCloseRequest = { shownMutationEditors.remove(target) },
                state = rememberDialogState(width = 640.dp, height = 420.dp),
                title = "Mutation of ${type.baseType.name}",
            ) {
                Surface(Modifier.fillMaxSize()) {
                    MutationEditor(target, type, editActions)
                }
            }
        }
    }
}

@Composable
private fun MutationEditor(target: MutationTarget, type: ModuleOrDroneType, editActions: FitEditorEditActions) {
    val mutation = type.mutation
    Column(
        Modifier.padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small),
    ) {
        Text(type.name, style = IxlavikTheme.typography.dialogTitle)
        // An unmutated type shows the mutaplasmid picker. After a pick, the recomposed type
        // carries a mutation, so the rolls are shown instead.
        if (mutation == null) {
            Text("Choose a mutaplasmid:", style = IxlavikTheme.textStyles.caption)
            for (mutaplasmid in IxlavikContext.eveData.mutaplasmidsFor(type)) {
                Row(
                    Modifier.fillMaxWidth().clickable { editActions.editFit { mutateAction(target, mutaplasmid) } },
                    horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icons.EditMutation()
                    Text(mutaplasmid.mediumName)
                }
            }
            // Ends picker mode without drawing any roll rows or the revert button.
            return@Column
        }
        Text(mutation.mutaplasmid.name, style = IxlavikTheme.textStyles.caption)
        val attributes = IxlavikContext.eveData.attributes
        // One row for each attribute the mutaplasmid changes.
        for ((attrId, attrMutation) in mutation.mutaplasmid.attributeMutations) {
            val attribute = attributes[attrId]
            // The range comes from the base type's value, so it stays fixed as rolls change, while
            // the shown value is the current mutated one.
            RollRow(
                attribute = attribute,
                range = attrMutation.attributeValueRange(mutation.baseType.attributeValues.getDoubleValue(attrId)),
                value = type.attributeValues.getDoubleValue(attrId),
                onValueChange = { value -> editActions.editFit { setMutationRollAction(target, attribute, value) } },
            )
        }
        TextButton(onClick = { editActions.editFit { revertMutationAction(target) } }) {
            Icons.RevertMutation()
            Text("Revert Mutation", Modifier.padding(start = IxlavikTheme.spacing.xsmall))
        }
    }
}

/**
 * BigDecimal(Double) keeps the full binary expansion, so this rounds to 6 significant digits. 0.1
 * becomes "0.1" and 1234.5678 becomes "1234.57"; toPlainString turns a stripped 1E+3 back into
 * "1000".
 */
private fun Double.rollText() = BigDecimal(this).round(MathContext(6)).stripTrailingZeros().toPlainString()

@Composable
private fun RollRow(
    attribute: Attribute<*>,
    range: ClosedFloatingPointRange<Double>,
    value: Double,
    onValueChange: (Double) -> Unit,
) {
    // Both slider and text are keyed on the committed value, so applying a roll, or undoing one,
    // resets them. Local edits commit only on release or Enter.
    var sliderValue by remember(value) { mutableStateOf(value.toFloat()) }
    var text by remember(value) { mutableStateOf(value.rollText()) }
    // Null when the text isn't a number or falls outside the range; this marks the field as an
    // error and makes Enter do nothing.
    val typedValue = text.toDoubleOrNull()?.takeIf { it in range }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.width(180.dp)) {
            // Falls back to the internal attribute name when there is no display name.
            Text(attribute.displayName.ifBlank { attribute.name })
            Text(
                "${rawAttributeValueToStringWithUnits(range.start, attribute)} – ${rawAttributeValueToStringWithUnits(range.endInclusive, attribute)}",
                style = IxlavikTheme.textStyles.detailedText,
            )
        }
        Slider(
            value = sliderValue,
            onValueChange = { sliderValue = it },
            valueRange = range.start.toFloat()..range.endInclusive.toFloat(),
            onValueChangeFinished = { onValueChange(sliderValue.toDouble().coerceIn(range)) },
            modifier = Modifier.weight(1f),
        )
        IxlavikTheme.TextField(
            value = text,
            onValueChange = { text = it },
            isError = typedValue == null,
            singleLine = true,
            modifier = Modifier.width(120.dp).onPreviewKeyEvent { event ->
                val isEnter = (event.key == Key.Enter) && (event.type == KeyEventType.KeyDown)
                // Enter on key-down commits a valid typed value. Returning true for any Enter
                // event consumes both key-down and key-up, so the field never sees them.
                if (isEnter) typedValue?.let(onValueChange)
                isEnter
            },
        )
    }
}
