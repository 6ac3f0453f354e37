/*
 * Provides extras for fit-editor slots: undoable actions that load a charge into every module that
 * takes it or set spool-up cycles, small clickable icons for them, and value-editing dialogs. Both
 * actions record the previous per-slot values and look modules up by slot again on every run.
 * IntValueDialog and PriceOverrideDialog each build a text-field provider and hand it, with a
 * parse function, to ValueDialog. ValueDialog validates the text, saves on confirm or Enter, and
 * passes null for blank text.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import compose.input.KeyShortcut
import compose.widgets.TextFieldProvider
import eve.data.ChargeType
import eve.data.EveItemType
import eve.data.ModuleSlotType
import eve.data.asIsk
import ixlavik.EveItemPrices
import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine.ModificationScope
import ixlavik.fitting.Module
import ixlavik.ui.Icons
import ixlavik.ui.tooltip
import ixlavik.ui.widgets.InnerDialog
import ixlavik.ui.widgets.IntTextFieldProvider
import ixlavik.ui.widgets.IskTextFieldProvider
import ixlavik.ui.widgets.parseIsk

/**
 * Test tag that lets UI tests find the value dialog's text field.
 */
const val ValueDialogFieldTag = "FitEditor.ValueDialogField"

/**
 * Loads [chargeType] into every module of the fit that takes it.
 */
fun loadChargeIntoAllAction(fit: Fit, chargeType: ChargeType): FitEditingAction? {
    // Picks modules that accept the charge but don't already hold it. With four launchers, one of
    // which already holds it, three are changed.
    val modules = fit.modules.filter { it.loadedCharge?.type != chargeType && chargeType in IxlavikContext.eveData.chargesForModule(it.type) }
    if (modules.isEmpty()) return null
    // Slots are recorded rather than module objects, so each run acts on whatever module is in
    // that slot then, and a slot found empty is skipped.
    val slots = modules.map { it.slotType to it.slotIndex }
    val prev = modules.map { it.loadedCharge?.type }
    fun ModificationScope.load(charges: List<ChargeType?>) = slots.forEachIndexed { i, (slotType, index) ->
        val module = fit.modules.inSlot(slotType, index) ?: return@forEachIndexed
        // A null previous charge means the slot held none, so undo removes the charge.
        charges[i]?.let { setCharge(module, it) } ?: removeCharge(module)
    }
    return fitEditingAction(perform = { load(prev.map { chargeType }) }, revert = { load(prev) })
}

/**
 * Sets the spool-up cycles of the modules; null means the maximum.
 */
fun setSpoolupCyclesAction(fit: Fit, slotType: ModuleSlotType, indices: List<Int>, cycles: Double?): FitEditingAction? {
    // Null for an empty slot or for a module with no override.
    val prev = indices.map { fit.modules.inSlot(slotType, it)?.spoolupCyclesOverride }
    // No action when every slot already has the requested value, for example when clearing with no
    // overrides set.
    if (prev.all { it == cycles }) return null
    fun ModificationScope.set(values: List<Double?>) = indices.forEachIndexed { i, index ->
        fit.modules.inSlot(slotType, index)?.let { setSpoolupCycles(it, values[i]) }
    }
    return fitEditingAction(perform = { set(prev.map { cycles }) }, revert = { set(prev) })
}

@Composable
fun LoadChargeIntoAllIcon(onClick: () -> Unit) {
    Box(Modifier.size(16.dp).clickable(onClick = onClick).tooltip("Load into all modules that take it")) { Icons.LoadCharges() }
}

@Composable
fun SetAllEnabledIcons(setAllEnabled: (Boolean) -> Unit) {
    Box(Modifier.size(16.dp).clickable { setAllEnabled(true) }.tooltip("Enable all")) { Icons.EnableAll() }
    Box(Modifier.size(16.dp).clickable { setAllEnabled(false) }.tooltip("Disable all")) { Icons.DisableAll() }
}

/**
 * The module's spool-up icon; clicking it edits the cycles it is spooled up to.
 */
@Composable
fun SpoolupCyclesIcon(module: Module, setCycles: (Double?) -> Unit) {
    // Draws nothing for modules that don't spool up.
    val cycles = module.spoolupCycles ?: return
    // The maximum is the type's spool-up cycles attribute value, truncated to an Int.
    val max = module.type.attributeValues.getDoubleValue(module.attributes.spoolupCycles).toInt()
    var shown by remember { mutableStateOf(false) }
    Icons.SpoolupCycles(Modifier.size(16.dp).clickable { shown = true }.tooltip("Spool-up cycles: ${cycles.value.toInt()}"))
    if (shown)
        // The dialog starts blank when there is no override, and its label shows the maximum, for
        // example "Maximum (10)". Saving blank passes null to setCycles.
        IntValueDialog("Spool-up Cycles of ${module.name}", module.spoolupCyclesOverride?.toInt(), "Maximum ($max)", 0..max, { setCycles(it?.toDouble()) }) { shown = false }
}

@Composable
internal fun IntValueDialog(title: String, initialValue: Int?, label: String, range: IntRange, onSave: (Int?) -> Unit, onDismiss: () -> Unit) {
    val field = IntTextFieldProvider(
        Modifier.width(200.dp), true, false, LocalTextStyle.current, { Text(label) }, null, null, null,
        VisualTransformation.None, KeyboardOptions.Default, KeyboardActions.Default,
        remember { MutableInteractionSource() }, TextFieldDefaults.TextFieldShape, TextFieldDefaults.textFieldColors(),
    )
    // Accepts only trimmed integers inside the range: with 0..10, "12" and "x" both parse to null
    // and are rejected.
    ValueDialog(title, initialValue?.toString() ?: "", { text -> text.trim().toIntOrNull()?.takeIf { it in range } }, field, onSave, onDismiss)
}

@Composable
internal fun PriceOverrideDialog(prices: EveItemPrices, itemType: EveItemType, onDismiss: () -> Unit) {
    // The provider rejects negative prices with a message, and its label shows the market price,
    // or says there is none.
    val field = IskTextFieldProvider(
        { it >= 0 }, { "A price can't be negative" },
        Modifier.width(200.dp), true, false, LocalTextStyle.current, null,
        { Text(prices.marketPrice(itemType)?.let { "Market: ${it.asIsk()}" } ?: "No market price") }, null, null,
        VisualTransformation.None, KeyboardOptions.Default, KeyboardActions.Default,
        remember { MutableInteractionSource() }, TextFieldDefaults.TextFieldShape, TextFieldDefaults.textFieldColors(),
    )
    ValueDialog(
        title = "Price Override of ${itemType.name}",
        initialText = prices.priceOverrides[itemType.itemId]?.toBigDecimal()?.stripTrailingZeros()?.toPlainString() ?: "",
        parse = { text -> parseIsk(text)?.takeIf { it >= 0 } },
        field = field,
        onSave = { prices.setPriceOverride(itemType, it) },
        onDismiss = onDismiss,
    )
}

/**
 * A dialog editing one value; saving blank text clears it (saves null).
 */
@Composable
private fun <T : Any> ValueDialog(
    title: String,
    initialText: String,
    parse: (String) -> T?,
    field: TextFieldProvider<T>,
    onSave: (T?) -> Unit,
    onDismiss: () -> Unit,
) {
    // Remembered once, so later changes to initialText are not picked up while the dialog stays
    // open.
    var text by remember { mutableStateOf(initialText) }
    val value = parse(text)
    // Blank or parsable text is valid; "abc" is invalid, which disables Save and marks the field
    // as an error.
    val valid = text.isBlank() || (value != null)
    // Shared by the Save button and Enter. It does nothing while the text is invalid; otherwise it
    // saves and then closes.
    val save = {
        if (valid) {
            onSave(value)
            onDismiss()
        }
    }
    InnerDialog(title = title, confirmText = "Save", onConfirm = save, onDismiss = onDismiss, confirmEnabled = valid) {
        val focusRequester = remember { FocusRequester() }
        field.textField(
            text,
            { text = it },
            value,
            !valid,
            Modifier.focusRequester(focusRequester).testTag(ValueDialogFieldTag).onPreviewKeyEvent { event ->
                val isEnter = KeyShortcut.anyEnter().matches(event)
                if (isEnter && (event.type == KeyEventType.KeyDown)) save()
                isEnter
            },
        )
        // Focuses the field once, when the dialog is first composed.
        LaunchedEffect(Unit) { focusRequester.requestFocus() }
    }
}
