/*
 * Renders the prices settings pane: three switches bound directly to price settings, then the
 * per-item price overrides once prices are loaded. Each override row shows the item, its
 * overriding price with the market price as a tooltip, an edit control and a remove control.
 * Editing swaps a row for PriceOverrideEditor in place, and a separate editor below the list adds
 * a new override. A single MutableState, editedItemType, shared by all rows, lets only one row
 * edit at a time. The editor saves only with an item chosen and a parsed non-negative price, by
 * the check button or Enter. Esc or cancel closes it unsaved.
 */
package ixlavik.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.IconButton
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import compose.input.KeyShortcut
import eve.data.EveItemType
import eve.data.asIsk
import ixlavik.EveItemPrices
import ixlavik.IxlavikContext
import ixlavik.PriceOverrideSymbol
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.tooltip
import ixlavik.ui.widgets.IskTextFieldProvider
import ixlavik.ui.widgets.parseIsk
import ixlavik.ui.widgets.SwitchWithText
import ixlavik.utils.ItemSelectionField
import ixlavik.utils.ItemSelectionTextFieldProvider

@Composable
internal fun PricesPane() {
    // The switches write straight into these settings, with no local copy or save step.
    val priceSettings = IxlavikContext.settings.prices
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SwitchWithText(
            text = "Show prices in the fit editor",
            detailedText = "A price column next to the fitted items",
            checked = priceSettings.showInFitEditor,
            onCheckChange = { priceSettings.showInFitEditor = it },
            modifier = Modifier.fillMaxWidth(),
        )
        SwitchWithText(
            text = "Show prices of suggested items",
            detailedText = "Prices next to the items suggested while fitting",
            checked = priceSettings.showInFitEditorSuggestedItems,
            onCheckChange = { priceSettings.showInFitEditorSuggestedItems = it },
            modifier = Modifier.fillMaxWidth(),
        )
        SwitchWithText(
            text = "Colorize prices",
            detailedText = "Show prices in the fit editor in color",
            checked = priceSettings.colorize,
            onCheckChange = { priceSettings.colorize = it },
            modifier = Modifier.fillMaxWidth(),
        )
        SectionTitle("Price overrides")
        Text(
            text = "Your own prices, used instead of market prices. Overridden prices are marked with $PriceOverrideSymbol.",
            style = IxlavikTheme.textStyles.detailedText,
        )
        val eveItemPrices = IxlavikContext.eveItemPrices
        // While prices are not loaded there is nothing to list or override, so a notice takes the
        // list's place.
        if (eveItemPrices == null)
            Text("Item prices have not been loaded yet")
        else
            PriceOverrides(eveItemPrices)
    }
}

@Composable
private fun PriceOverrides(eveItemPrices: EveItemPrices) {
    val eveData = IxlavikContext.eveData
    // Override ids that resolve to no priced item type are dropped by mapNotNull and are not
    // listed; the rest are sorted by name.
    val overriddenItemTypes = eveItemPrices.priceOverrides.keys
        .mapNotNull(eveData::pricedItemTypeOrNull)
        .sortedBy { it.name }
    // At most one entry is edited at a time; adding a new one ends editing the others.
    val editedItemType = remember { mutableStateOf<EveItemType?>(null) }
    var addingOverride by remember { mutableStateOf(false) }

    // The height is capped at 360 dp, so a long list scrolls inside the pane.
    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 360.dp)) {
        items(
            count = overriddenItemTypes.size,
            key = ItemKeyAt({ (it as EveItemType).itemId }, overriddenItemTypes),
            contentType = ItemContentTypeAt(NullContentType, overriddenItemTypes),
        ) { index ->
            val itemType = overriddenItemTypes[index]
            // The edited row is replaced by an editor, and closing it clears editedItemType, which
            // brings the plain row back.
            if (editedItemType.value == itemType) {
                PriceOverrideEditor(eveItemPrices, itemType, onClose = { editedItemType.value = null })
            } else {
                PriceOverrideRow(
                    itemType = itemType,
                    price = eveItemPrices.priceOverrides[itemType.itemId] ?: 0.0,
                    marketPrice = eveItemPrices.marketPrice(itemType),
                    editedItemType = editedItemType,
                    onRemove = { eveItemPrices.setPriceOverride(itemType, null) },
                )
            }
        }
    }
    // The add editor shows only while no row is edited. Starting a row edit does not reset
    // addingOverride, so once that edit closes, the add editor shows again.
    if (addingOverride && (editedItemType.value == null)) {
        PriceOverrideEditor(eveItemPrices, null, onClose = { addingOverride = false })
    } else {
        // Clearing the edited row first lets the add editor appear at once.
        TextButton(onClick = { editedItemType.value = null; addingOverride = true }) {
            Icons.Add()
            Text("Add Price Override", Modifier.padding(start = 4.dp))
        }
    }
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun PriceOverrideRow(
    itemType: EveItemType,
    price: Double,
    marketPrice: Double?,
    editedItemType: MutableState<EveItemType?>,
    onRemove: () -> Unit,
) {
    // Remembered per item and shared state, so recomposition does not create a new press handler.
    val editOnPointer = remember(itemType, editedItemType) { EditItemTypeOnPointer(itemType, editedItemType) }
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Icons.EveItemType(itemType, Modifier.size(IxlavikTheme.sizes.eveTypeIconSmall))
        Text(
            text = itemType.name,
            modifier = Modifier.weight(1f).padding(start = 8.dp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = price.asIsk(),
            modifier = Modifier
                .width(140.dp)
                .tooltip(marketPrice?.let { "Market price: ${it.asIsk()}" } ?: "No market price")
                .onPointerEvent(PointerEventType.Press) { editOnPointer(it) },
        )
        Box(Modifier.clickable(onClick = remember(itemType, editedItemType) { EditItemTypeOnClick(itemType, editedItemType) })) {
            EditItemIcon(itemType, iconPadding = 4.dp)
        }
        Box(Modifier.clickable(onClick = onRemove)) {
            RemoveItemIcon(itemType, iconPadding = 4.dp)
        }
    }
}

/**
 * Edits the price of [initialItemType], or, when it is null, lets the user pick the item too.
 */
@Composable
private fun PriceOverrideEditor(eveItemPrices: EveItemPrices, initialItemType: EveItemType?, onClose: () -> Unit) {
    var itemType by remember { mutableStateOf(initialItemType) }
    // Prefills an existing override as a plain decimal. For example, 1500000.0 becomes 1.5E+6
    // after stripTrailingZeros, and toPlainString turns it back into "1500000". With no override
    // the field starts empty.
    var priceText by remember {
        mutableStateOf(
            initialItemType?.let { eveItemPrices.priceOverrides[it.itemId] }?.toBigDecimal()?.stripTrailingZeros()?.toPlainString() ?: ""
        )
    }
    // The price is parsed again on every recomposition and is null when the text doesn't parse.
    // validPrice also excludes negative values, and both save and the check button rely on it.
    val price = parseIsk(priceText)
    val validPrice = price?.takeIf { it >= 0 }
    val itemFieldFocusRequester = remember { FocusRequester() }
    val priceFieldFocusRequester = remember { FocusRequester() }
    // Built once per editor and used to resolve typed names against cargo item types.
    val pricedItemTypeByName = remember { IxlavikContext.eveData.cargoItemTypes.associateBy { it.name } }

    fun save() {
        // Returns early, leaving the editor open, when no item is chosen or the price is invalid;
        // onClose runs only after a successful save.
        val savedItemType = itemType ?: return
        eveItemPrices.setPriceOverride(savedItemType, validPrice ?: return)
        onClose()
    }

    Row(
        // Keys reach the row after the item field, so Esc first closes its suggestions.
        modifier = Modifier.fillMaxWidth().onKeyEvent { event ->
            val isEsc = KeyShortcut.esc.matches(event)
            // Only key-down closes the editor, but true is returned for both key-down and key-up,
            // so neither Esc event travels further.
            if (isEsc && (event.type == KeyEventType.KeyDown))
                onClose()
            isEsc
        },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When editing an existing override the item is fixed, and only a new override lets the
        // user pick one.
        ItemSelectionField(
            readOnly = initialItemType != null,
            itemTypeByName = pricedItemTypeByName,
            initialItem = initialItemType,
            autoSuggest = IxlavikContext.autoSuggest.pricedItemTypes,
            onItemSelected = { itemType = it },
            onSuggestedItemSelected = { priceFieldFocusRequester.requestFocus() },
            modifier = Modifier.width(320.dp).focusRequester(itemFieldFocusRequester).testTag(SettingsTestTags.PriceOverrideItemField),
            textFieldProvider = ItemSelectionTextFieldProvider.TextField(placeholder = { Text("Item type") }),
        )
        Spacer(Modifier.weight(1f))
        val priceField = IskTextFieldProvider(
            constraint = { it >= 0 },
            constraintFailureMessage = { "A price can't be negative" },
            modifier = Modifier.width(160.dp).padding(start = 8.dp),
            enabled = true,
            readOnly = false,
            textStyle = LocalTextStyle.current,
            label = null,
            placeholder = { Text("Price") },
            leadingIcon = null,
            trailingIcon = null,
            visualTransformation = VisualTransformation.None,
            keyboardOptions = KeyboardOptions.Default,
            keyboardActions = KeyboardActions.Default,
            interactionSource = remember { MutableInteractionSource() },
            shape = TextFieldDefaults.TextFieldShape,
            colors = TextFieldDefaults.textFieldColors(),
        )
        priceField.textField(
            text = priceText,
            onTextChange = { priceText = it },
            value = price,
            isError = priceText.isNotBlank() && (price == null),
            innerModifier = Modifier
                .focusRequester(priceFieldFocusRequester)
                .onPreviewKeyEvent { event ->
                    val isEnter = KeyShortcut.anyEnter().matches(event)
                    // A preview handler sees Enter before the text field does. Both key-down and
                    // key-up are consumed, and save runs on key-down only.
                    if (isEnter && (event.type == KeyEventType.KeyDown))
                        save()
                    isEnter
                }
                .testTag(SettingsTestTags.PriceOverridePriceField),
        )
        // Enabled under the same conditions that save() checks.
        IconButton(onClick = ::save, enabled = (itemType != null) && (validPrice != null)) {
            Icons.OkCheckmark(Modifier.tooltip("Save"))
        }
        IconButton(onClick = onClose) {
            Icons.Cancel(Modifier.tooltip("Cancel"))
        }
    }
    // Keyed on Unit, so focus is set once when the editor first appears, with the choice of field
    // depending on whether an item was given.
    LaunchedEffect(Unit) {
        focusPriceOverrideField(initialItemType, itemFieldFocusRequester, priceFieldFocusRequester)
    }
}
