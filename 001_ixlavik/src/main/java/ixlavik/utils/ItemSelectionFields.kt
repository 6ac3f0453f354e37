/*
 * Provides text fields for picking an EVE item type by name, with a generic version and a
 * ship-specific wrapper. In editable mode, typed text goes to a suspend suggestion source and
 * suggestions are shown by name, struck through when the legality check fails. A chosen
 * suggestion's name is turned back into a type through a name map before it is reported. In
 * read-only mode the field only shows the initial item's name. Both modes draw the actual text
 * field through the caller's provider.
 */
package ixlavik.utils

import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextDecoration
import compose.input.KeyShortcut
import compose.widgets.AutoSuggestTextField
import compose.widgets.AutoSuggestTextFieldProvider
import eve.data.EveItemType
import eve.data.ShipType
import ixlavik.IxlavikContext
import ixlavik.ui.fiteditor.isShipLegal

@Composable
fun <T : EveItemType> ItemSelectionField(
	readOnly: Boolean = false,
	itemTypeByName: Map<String, T>,
	initialItem: T? = null,
	autoSuggest: suspend (String) -> List<T>,
	onItemSelected: (T?) -> Unit,
	onSuggestedItemSelected: () -> Unit,
	isLegalItem: ((T) -> Boolean)? = { true },
	modifier: Modifier = Modifier,
	textFieldProvider: ItemSelectionTextFieldProvider,
) {
	// Read-only mode returns before the remembered state is created, so edits are ignored and
	// nothing is suggested; a missing initial item shows an empty field.
	if (readOnly) {
		textFieldProvider.provide(
			value = TextFieldValue(initialItem?.name ?: ""),
			onValueChange = {  },
			modifier = modifier,
			readOnly = true,
		)
		return
	}

	var selectedItemType by remember { mutableStateOf(initialItem) }

	AutoSuggestTextField(
		// Illegal items are still suggested, but shown struck through
		suggestItem = { itemType ->
			val isLegal = isLegalItem?.invoke(itemType) ?: true
			Text(
				text = itemType.name,
				textDecoration = if (isLegal) null else TextDecoration.LineThrough,
			)
		},
		shortcut = KeyShortcut.anyEnter() + KeyShortcut(Key.Tab),
		suggestionSource = autoSuggest,
		suggestionText = EveItemType::name,
		onSuggestionSelected = { name: String ->
			itemTypeByName[name].also {
				// The selected name is looked up in itemTypeByName; a name absent from the map
				// yields null, which is both stored and passed to onItemSelected.
				selectedItemType = it
				onItemSelected(it)
			}
		},
		onSuggestionSubmitted = { _, _ ->
			onSuggestedItemSelected()
		},
		modifier = modifier,
		loadingSuggestionsContent = { CircularProgressIndicator() },
		noSuggestionsContent = { Text("No matches") },
		textFieldProvider = AutoSuggestTextFieldProvider { value, onValueChange, textFieldModifier ->
			textFieldProvider.provide(
				value = value,
				onValueChange = onValueChange,
				modifier = textFieldModifier,
				readOnly = false,
			)
		},
	)
}

@Composable
fun ShipSelectionField(
	readOnly: Boolean,
	initialShipType: ShipType?,
	onShipSelected: (ShipType?) -> Unit,
	onSuggestedShipSelected: () -> Unit,
	label: (@Composable () -> Unit)? = null,
	modifier: Modifier = Modifier,
	textFieldProvider: ItemSelectionTextFieldProvider,
) {
	// Ship names, suggestions and legality all come from the shared IxlavikContext; legality is
	// checked against the tournament rules that are active when a suggestion row is drawn.
	ItemSelectionField(
		readOnly = readOnly,
		itemTypeByName = IxlavikContext.eveData.shipTypeByName,
		initialItem = initialShipType,
		autoSuggest = IxlavikContext.autoSuggest.shipTypes,
		onItemSelected = onShipSelected,
		onSuggestedItemSelected = onSuggestedShipSelected,
		isLegalItem = {
			isShipLegal(IxlavikContext.tournaments.activeRules, it)
		},
		modifier = modifier,
		textFieldProvider = textFieldProvider,
	)
}
