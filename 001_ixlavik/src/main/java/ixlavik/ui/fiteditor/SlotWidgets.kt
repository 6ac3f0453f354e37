/*
 * Compose building blocks for the fit editor's slot rows: a carousel that steps a slot's item
 * through its variants, grid cells for text with tooltips, prices and right-aligned numbers, a
 * section title row, and an auto-suggest editing row. Carousel.next and prev are shared by
 * carouselShortcuts (keyboard) and CarouselSlotContent (mouse wheel). Neither changes any state
 * itself; each hands the new item to a callback from the caller. The price cells read settings and
 * prices from IxlavikContext, so they render nothing when prices are turned off or unavailable.
 * ItemTypeSelectorRow wraps ItemSelectorRow and routes both a selection and a cancel to one
 * completion callback.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import compose.input.KeyShortcut
import compose.input.KeyboardModifierMatcher
import compose.utils.HSpacer
import compose.widgets.AutoSuggestTextField
import compose.widgets.AutoSuggestTextFieldProvider
import compose.widgets.GridScope
import eve.data.EveItemType
import eve.data.ShipType
import eve.data.SubsystemType
import eve.data.asIsk
import ixlavik.IxlavikContext
import ixlavik.PriceOverrideSymbol
import ixlavik.TestTags
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.TextField
import ixlavik.ui.widgets.TextAndTooltip

/**
 * The variants a slot can step through, in order; stepping past either end wraps around.
 */
class Carousel<T>(list: List<T>) {
    /**
     * Duplicates are kept; indexOf finds the first occurrence, so stepping from a later duplicate
     * moves relative to the first one.
     */
    val items: List<T> = list

    /**
     * An item not in the list has index -1, so next gives the first item (-1 + 1 = 0). With 3
     * items, stepping from index 2 gives 3.mod(3) = 0, the first item. An empty list can't be
     * stepped, because mod by a size of 0 fails.
     */
    fun next(item: T): T = items[(items.indexOf(item) + 1).mod(items.size)]

    /**
     * An item not in the list is treated as index 0, so prev gives the last item. From index 0
     * with 3 items, (-1).mod(3) = 2, which wraps to the last item.
     */
    fun prev(item: T): T = items[(items.indexOf(item).takeIf { it >= 0 } ?: 0).minus(1).mod(items.size)]
}

/**
 * Receiver form of rememberSubsystemCarousel that passes this ship type as the first argument.
 */
@Composable
fun ShipType.rememberSubsystemCarousel(subsystemKind: SubsystemType.Kind) = rememberSubsystemCarousel(this, subsystemKind)

/**
 * The + joins two shortcuts, so either an Alt+arrow or the bare =/- key matches.
 */
object CarouselShortcuts {
    val Next = KeyShortcut(Key.DirectionRight, KeyboardModifierMatcher.alt()) + KeyShortcut(Key.Equals)
    val Prev = KeyShortcut(Key.DirectionLeft, KeyboardModifierMatcher.alt()) + KeyShortcut(Key.Minus)
}

/**
 * Steps the item to the next/previous variant in the carousel on Alt+Right/Alt+Left (or +/-).
 */
fun <T> Modifier.carouselShortcuts(carousel: Carousel<T>, currentItem: T, setItemType: (T) -> Unit): Modifier =
    onPreviewKeyEvent { event ->
        val step = when {
            // An empty carousel leaves the event unconsumed, so next/prev never run with a size of
            // 0.
            carousel.items.isEmpty() -> return@onPreviewKeyEvent false
            CarouselShortcuts.Next.matches(event) -> carousel::next
            CarouselShortcuts.Prev.matches(event) -> carousel::prev
            else -> return@onPreviewKeyEvent false
        }
        // A matching shortcut is consumed on both key down and key up, but only key down steps.
        // One press therefore moves exactly one variant, and its key-up doesn't reach other
        // handlers.
        if (event.type == KeyEventType.KeyDown) {
            val newItem = step(currentItem)
            // The callback is skipped when the step lands on the same item, as in a one-item
            // carousel where next returns the item itself.
            if (newItem != currentItem) setItemType(newItem)
        }
        true
    }

/**
 * The item's name; the mouse wheel steps through the carousel.
 */
@Composable
fun <T> CarouselSlotContent(
    carousel: Carousel<T>,
    item: T,
    modifier: Modifier,
    displayText: (T) -> String,
    onItemChanged: ((T) -> Unit)? = null,
) {
    // No wheel handler is attached when there is no callback or fewer than two items, since there
    // would be nothing to step to.
    val wheelModifier = if (onItemChanged == null || carousel.items.size < 2) Modifier else
        Modifier.onPointerEvent(PointerEventType.Scroll) { event ->
            val delta = event.changes.firstOrNull()?.scrollDelta?.y ?: 0f
            // A positive vertical delta (wheel down) steps to the next item and a negative one to
            // the previous. Each scroll event moves one variant whatever the delta's size, and a
            // zero delta is ignored.
            if (delta != 0f) onItemChanged(if (delta > 0) carousel.next(item) else carousel.prev(item))
        }
    Text(displayText(item), modifier = modifier.then(wheelModifier), maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/**
 * Renders nothing for null. The text is single-line and ellipsized, and it is wrapped in a
 * TooltipArea only when there is tooltip content.
 */
@Composable
fun TextAndTooltipCell(textAndTooltip: TextAndTooltip?, modifier: Modifier = Modifier) {
    if (textAndTooltip == null) return
    // Kept as a lambda so that both branches emit the same text.
    val text = @Composable {
        Text(textAndTooltip.text, modifier = modifier, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
    val tooltip = textAndTooltip.tooltipContent
    if (tooltip == null) {
        text()
    } else {
        TooltipArea(
            tooltip = {
                Surface(elevation = 4.dp, shape = RoundedCornerShape(4.dp)) {
                    Box(Modifier.padding(8.dp)) { tooltip() }
                }
            },
        ) {
            text()
        }
    }
}

/**
 * The price in ISK at or above which a colorized price uses the warning color; below it, the
 * success color is used.
 */
private const val ExpensivePrice = 10_000_000.0

/**
 * The cell is added only when the settings ask for prices in the fit editor, so the price column
 * stays empty otherwise.
 */
@Composable
fun GridScope.GridRowScope.PriceCell(itemType: EveItemType, amount: Int = 1) {
    if (IxlavikContext.settings.prices.showInFitEditor)
        cell(GridCols.PRICE) { PriceText(itemType, amount, Modifier.fillMaxWidth()) }
}

@Composable
private fun PriceText(itemType: EveItemType, amount: Int, modifier: Modifier) {
    // Nothing is shown without a price source or a price for this type. The unit price is
    // multiplied by amount: 3 × 4,000,000 = 12,000,000 reaches ExpensivePrice and shows in the
    // warning color. An overridden price gets PriceOverrideSymbol appended.
    val prices = IxlavikContext.eveItemPrices ?: return
    val price = prices.getPrice(itemType)?.times(amount) ?: return
    val colors = IxlavikTheme.colors.base()
    Text(
        text = price.asIsk(withUnits = false) + if (itemType.itemId in prices.priceOverrides) PriceOverrideSymbol else "",
        modifier = modifier,
        color = when {
            // With colorizing off, Color.Unspecified keeps the text's default color.
            !IxlavikContext.settings.prices.colorize -> Color.Unspecified
            price < ExpensivePrice -> colors.successContent
            else -> colors.warningContent
        },
        textAlign = TextAlign.End,
        maxLines = 1,
    )
}

/**
 * A right-aligned text cell, for numbers.
 */
@Composable
fun GridScope.GridRowScope.NumberCell(index: Int, text: String?) {
    // A null text adds no cell at all, leaving that column empty for the row.
    if (text == null) return
    cell(index) { Text(text, modifier = Modifier.fillMaxWidth().padding(end = IxlavikTheme.spacing.small), textAlign = TextAlign.End, maxLines = 1) }
}

/**
 * The title spans every column from 0 through GridCols.LAST. Every section but the first gets 12dp
 * of top padding, so the grid starts flush. The actions follow the title after a small spacer.
 */
@Composable
fun GridScope.SectionTitleRow(rowIndex: Int, isFirst: Boolean, text: AnnotatedString, actions: @Composable () -> Unit = {}) {
    row(rowIndex, Modifier.padding(top = if (isFirst) 0.dp else 12.dp).then(defaultRowModifier)) {
        cell(0, span = GridCols.LAST + 1) {
            androidx.compose.foundation.layout.Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                Text(text, style = IxlavikTheme.textStyles.fitEditorSectionTitle)
                HSpacer(IxlavikTheme.spacing.small)
                actions()
            }
        }
    }
}

/**
 * Emits the icon and a spacer into the caller's row, so the suggestion's text follows them.
 */
@Composable
fun DefaultSuggestedEveItemTypeIcon(itemType: EveItemType) {
    Icons.EveItemType(itemType, Modifier.size(IxlavikTheme.sizes.eveTypeIconSmall))
    HSpacer(IxlavikTheme.spacing.small)
}

/**
 * The editing row of a slot: a field that suggests items as the user types. Enter picks the
 * highlighted suggestion; Esc (or losing the focus) cancels.
 */
@Composable
fun <T> GridScope.GridRowScope.ItemSelectorRow(
    autoSuggest: suspend (String) -> List<T>,
    onItemSelected: (T) -> Unit,
    onEditingCancelled: () -> Unit,
    itemDisplayText: (T) -> String,
    suggestedItemContent: @Composable RowScope.(T, String) -> Unit,
    placeholder: String,
    showItemText: Boolean = true,
) {
    // A single cell starting at the type-icon column, with a span of GridCols.LAST, holds the
    // whole field.
    cell(GridCols.TYPE_ICON, span = GridCols.LAST) {
        // The requester is remembered so the same one survives recomposition; the LaunchedEffect
        // below uses it to focus the field.
        val focusRequester = remember { FocusRequester() }
        AutoSuggestTextField(
            suggestItem = { item ->
                androidx.compose.foundation.layout.Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                    suggestedItemContent(item, itemDisplayText(item))
                    // A weight with fill = false lets a long name shrink without stretching a
                    // short one, so the price stays beside the name.
                    if (showItemText) Text(itemDisplayText(item), Modifier.weight(1f, fill = false))
                    // Prices are shown only for EveItemType suggestions, since PriceText needs
                    // one.
                    if ((item is EveItemType) && IxlavikContext.settings.prices.showInFitEditorSuggestedItems)
                        PriceText(item, 1, Modifier.padding(start = 16.dp))
                }
            },
            shortcut = KeyShortcut.anyEnter() + KeyShortcut(Key.Tab),
            suggestionSource = autoSuggest,
            suggestionText = itemDisplayText,
            onSuggestionSelected = { },
            onSuggestionSubmitted = { _, item -> onItemSelected(item) },
            modifier = Modifier.fillMaxWidth(),
            noSuggestionsContent = { Text("No matches", Modifier.padding(8.dp)) },
            textFieldProvider = AutoSuggestTextFieldProvider { value, onValueChange, textFieldModifier ->
                IxlavikTheme.TextField(
                    value = value,
                    onValueChange = onValueChange,
                    placeholder = { Text(placeholder) },
                    singleLine = true,
                    modifier = textFieldModifier
                        .fillMaxWidth()
                        .focusRequester(focusRequester)
                        .testTag(TestTags.FitEditor.ItemSelector)
                        .onPreviewKeyEvent { event ->
                            if (KeyShortcut.esc.matches(event) && (event.type == KeyEventType.KeyDown)) {
                                // Esc on key down cancels and consumes the event. Every other key
                                // event goes on to the text field and the auto-suggest handling.
                                onEditingCancelled()
                                true
                            } else false
                        },
                )
            },
        )
        // Keyed on Unit, so it runs once when the row enters composition and puts focus in the
        // field as soon as editing starts.
        LaunchedEffect(Unit) { focusRequester.requestFocus() }
    }
}

/**
 * The editing row of a slot that holds an item type: types suggested by name, with their icons.
 */
@Composable
fun <T : EveItemType> GridScope.GridRowScope.ItemTypeSelectorRow(
    autoSuggest: suspend (String) -> List<T>,
    placeholder: String,
    onEditingCompleted: () -> Unit,
    onItemSelected: (T) -> Unit,
) = ItemSelectorRow(
    autoSuggest = autoSuggest,
    onItemSelected = { type ->
        onItemSelected(type)
        onEditingCompleted()
    },
    onEditingCancelled = onEditingCompleted,
    itemDisplayText = { it.name },
    suggestedItemContent = { type, _ -> DefaultSuggestedEveItemTypeIcon(type) },
    placeholder = placeholder,
)
