/*
 * Defines entries for fit-editor slot context menus. Factories build the common entries, most of
 * them bound to a key shortcut, and helpers turn clipboard text back into item types. Show Info
 * entries add an item to the module-level shownItemInfos state list; ItemInfoWindows shows a
 * dialog for each listed item of a given fit and removes the item again when its dialog is closed.
 * The separator is one shared instance, recognised by identity.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.MaterialTheme
import androidx.compose.material.SnackbarDuration
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.rememberDialogState
import compose.input.KeyShortcut
import compose.input.KeyboardModifierMatcher
import compose.widgets.SimpleGrid
import eve.data.EveItemType
import eve.data.SubsystemType
import ixlavik.IxlavikContext
import ixlavik.IxlavikDialogWindow
import ixlavik.IxlavikWindowManager
import ixlavik.fitting.EveItem
import ixlavik.fitting.FitItem
import ixlavik.ui.AttributeValuesGrid
import ixlavik.ui.IxlavikTheme

/**
 * An entry of a slot's context menu, also run by its key shortcut while the slot is selected.
 */
class SlotContextAction(
    val displayName: String,
    val shortcut: KeyShortcut? = null,
    val action: () -> Unit,
) {
    /**
     * Compared by identity with the shared separator instance.
     */
    val isSeparator get() = this === separator

    companion object {
        /**
         * The single separator instance, whose action does nothing.
         */
        val separator = SlotContextAction("") { }

        /**
         * The text is built only when the action runs, so it reflects the item at that moment.
         */
        fun copyToClipboard(clipboardManager: ClipboardManager, text: () -> String) =
            SlotContextAction("Copy", KeyShortcut(Key.C, KeyboardModifierMatcher.cmd())) {
                clipboardManager.setText(AnnotatedString(text()))
            }

        /**
         * Pastes what [parse] makes of the clipboard text; text it can't parse is ignored.
         */
        fun <T> pasteFromClipboard(clipboardManager: ClipboardManager, parse: (String) -> T?, onPaste: (T) -> Unit) =
            SlotContextAction("Paste", KeyShortcut(Key.V, KeyboardModifierMatcher.cmd())) {
                // Empty clipboard, or trimmed text that parse turns into null, does nothing.
                clipboardManager.getText()?.text?.trim()?.let(parse)?.let(onPaste)
            }

        /**
         * The text is copied before the item is removed.
         */
        fun cutToClipboard(clipboardManager: ClipboardManager, text: () -> String, remove: () -> Unit) =
            SlotContextAction("Cut", KeyShortcut(Key.X, KeyboardModifierMatcher.cmd())) {
                clipboardManager.setText(AnnotatedString(text()))
                remove()
            }

        @Suppress("UNUSED_PARAMETER")
        fun showInfo(windowManager: IxlavikWindowManager, item: EveItem<*>) =
            SlotContextAction("Show Info", KeyShortcut(Key.I, KeyboardModifierMatcher.cmd())) {
                // An item is listed only once, so repeating Show Info doesn't open a second
                // window.
                if (item !in shownItemInfos) shownItemInfos.add(item)
            }

        fun addOne(action: () -> Unit) =
            SlotContextAction("Add One", KeyShortcut(Key.Plus) + KeyShortcut(Key.Equals, KeyboardModifierMatcher.shift()), action)

        fun removeOne(action: () -> Unit) = SlotContextAction("Remove One", KeyShortcut(Key.Minus), action)

        fun remove(remove: () -> Unit) =
            SlotContextAction("Remove", KeyShortcut(Key.Delete) + KeyShortcut(Key.Backspace), remove)

        /**
         * Opens a dialog setting or clearing the price override of the item type; none (a separator)
         * while prices are not loaded or the type has no price.
         */
        @Composable
        fun rememberEditPriceOverride(itemType: EveItemType): SlotContextAction {
            val prices = IxlavikContext.eveItemPrices
            // Whether the dialog is open is remembered in the caller's composition, and the dialog
            // is composed here while it is open.
            var shown by remember { mutableStateOf(false) }
            if (shown && (prices != null)) PriceOverrideDialog(prices, itemType) { shown = false }
            // Keyed on the type and prices, so the entry is rebuilt once prices load.
            return remember(itemType, prices) {
                if ((prices == null) || (IxlavikContext.eveData.pricedItemTypeOrNull(itemType.itemId) == null)) separator
                else SlotContextAction("Edit Price Override…") { shown = true }
            }
        }
    }
}

suspend fun SnackbarHostState.showErrorSnackbar(message: String) {
    showSnackbar(message, duration = SnackbarDuration.Short)
}

/**
 * Needs an exact name match and returns the first type with that name, or null.
 */
fun itemTypeFromClipboard(text: String): EveItemType? = IxlavikContext.eveData.itemTypes.firstOrNull { it.name == text }

// "Hobgoblin II x5" is the type and its amount; a plain name has an amount of 1
fun itemTypeAndAmountFromClipboard(text: String): Pair<EveItemType, Int>? =
    Regex("(.+?) x(\\d+)").matchEntire(text)?.let { match -> itemTypeFromClipboard(match.groupValues[1])?.to(match.groupValues[2].toIntOrNull() ?: 1) }
        ?: itemTypeFromClipboard(text)?.to(1)

/**
 * Null when the name is unknown or the type is not a subsystem.
 */
fun subsystemFromClipboard(text: String): SubsystemType? = itemTypeFromClipboard(text) as? SubsystemType

/**
 * Copies just the item name, which is the form itemTypeFromClipboard parses.
 */
fun EveItem<*>.clipboardText(): String = name

// The items whose info windows are open
private val shownItemInfos = mutableStateListOf<EveItem<*>>()

/**
 * The info windows of the items of the fit: their attributes, base and current values.
 */
@Composable
fun ItemInfoWindows(fit: ixlavik.fitting.Fit) {
    // Shows only items that are FitItems of this fit, so other fits' items stay listed for their
    // own windows.
    for (item in shownItemInfos.filter { (it as? FitItem)?.fit == fit }) {
        // Keying on the item ties each window's dialog state to that item.
        key(item) {
            IxlavikDialogWindow(
                onCloseRequest = { shownItemInfos.remove(item) },
                state = rememberDialogState(width = 600.dp, height = 700.dp),
                title = item.name,
            ) {
                Surface(Modifier.fillMaxSize()) {
                    Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
                        Text(item.name, style = MaterialTheme.typography.h6)
                        // Lists only attributes that have a display name, sorted alphabetically.
                        val attributes = item.type.attributeValues.all.keys
                            .filter { it.displayName.isNotBlank() }
                            .sortedBy { it.displayName }
                        // The first column has no fixed width and is the flex column, so it takes
                        // the space left over.
                        SimpleGrid(
                            columnWidths = listOf(0.dp, 150.dp, 150.dp),
                            flexColumn = 0,
                            modifier = Modifier.padding(top = IxlavikTheme.spacing.small),
                        ) {
                            // AttributeValuesGrid returns the grid content, which is then run on
                            // this grid scope.
                            AttributeValuesGrid(attributes, item, item.type)(this)
                        }
                    }
                }
            }
        }
    }
}
