/*
 * Builds read-only dropdown selector fields for Compose. Overloads that take a selected item find
 * its index and delegate to the index overloads. The Outlined and Text variants hand a themed
 * read-only text field, as a slot, to the index-based CustomDropdownField. That function owns the
 * open/closed state, draws the field and menu, and reports clicks. The chosen item is not stored
 * here, so the caller must pass the new selection back in for the field's text to change.
 */
package ixlavik.utils

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.material.DropdownMenu
import androidx.compose.material.ExposedDropdownMenuBox
import androidx.compose.material.ExposedDropdownMenuDefaults
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import ixlavik.ui.OutlinedTextField
import ixlavik.ui.TextField
import ixlavik.ui.IxlavikTheme

@Composable
fun <T> OutlinedDropdownField(
    items: List<T>,
    selectedItem: T = items.first(),
    onItemSelected: ((index: Int, item: T) -> Unit)? = null,
    itemToString: (T) -> String = { it.toString() },
    modifier: Modifier = Modifier,
    label: String
) {
    // indexOf uses equals and returns the first match, so for items ["a","b","a"] and selectedItem
    // "a" the index is 0. The default items.first() throws on an empty list.
    val selectedIndex = items.indexOf(selectedItem)
    if (selectedIndex == -1) {
        throw IllegalArgumentException("selectedItem not in list")
    }

    // selectedIndex is an Int, not a T, so this call goes to the index overload. The lambda turns
    // a null callback into one that does nothing.
    OutlinedDropdownField(
        items,
        selectedIndex,
        { index, item -> onItemSelected?.invoke(index, item) },
        itemToString,
        modifier,
        label
    )
}

@Composable
fun <T> OutlinedDropdownField(
    items: List<T>,
    selectedIndex: Int,
    onItemSelected: ((index: Int, item: T) -> Unit)? = null,
    itemToString: (T) -> String = { it.toString() },
    modifier: Modifier = Modifier,
    label: String
) {
    // onValueChange is empty and readOnly is true, so the text changes only through selectedIndex.
    // The hover icon override keeps the text cursor from showing over the field.
    CustomDropdownField(items, selectedIndex, onItemSelected, itemToString, modifier) { expanded, text ->
        IxlavikTheme.OutlinedTextField(
            value = text,
            onValueChange = { },
            modifier = Modifier.pointerHoverIcon(PointerIcon.Default, overrideDescendants = true),
            label = { Text(label) },
            readOnly = true,
            trailingIcon = {
                ExposedDropdownFieldTrailingIcon(expanded)
            },
            singleLine = true,
            maxLines = 1,
            colors = ExposedDropdownMenuDefaults.outlinedTextFieldColors()
        )
    }
}

@Composable
fun <T> TextDropdownField(
    items: List<T>,
    selectedItem: T = items.first(),
    onItemSelected: ((index: Int, item: T) -> Unit)? = null,
    itemToString: (T) -> String = { it.toString() },
    modifier: Modifier = Modifier,
    label: String
) {
    // Uses the same lookup and error as the outlined variant, so an item that is not in the list
    // fails before anything is drawn.
    val selectedIndex = items.indexOf(selectedItem)
    if (selectedIndex == -1) {
        throw IllegalArgumentException("selectedItem not in list")
    }

    TextDropdownField(
        items,
        selectedIndex,
        { index, item -> onItemSelected?.invoke(index, item) },
        itemToString,
        modifier,
        label
    )
}

@Composable
fun <T> TextDropdownField(
    items: List<T>,
    selectedIndex: Int,
    onItemSelected: ((index: Int, item: T) -> Unit)? = null,
    itemToString: (T) -> String = { it.toString() },
    modifier: Modifier = Modifier,
    label: String
) {
    // Same as the outlined field except that it uses the filled TextField and its matching
    // dropdown colors.
    CustomDropdownField(items, selectedIndex, onItemSelected, itemToString, modifier) { expanded, text ->
        IxlavikTheme.TextField(
            value = text,
            onValueChange = { },
            modifier = Modifier.pointerHoverIcon(PointerIcon.Default, overrideDescendants = true),
            label = { Text(label) },
            readOnly = true,
            trailingIcon = {
                ExposedDropdownFieldTrailingIcon(expanded)
            },
            singleLine = true,
            maxLines = 1,
            colors = ExposedDropdownMenuDefaults.textFieldColors()
        )
    }
}

@Composable
fun <T> CustomDropdownField(
    items: List<T>,
    selectedItem: T,
    onItemSelected: ((index: Int, item: T) -> Unit)? = null,
    itemToString: (T) -> String = { it.toString() },
    modifier: Modifier = Modifier,
    textField: @Composable (expanded: Boolean, selectedItemString: String) -> Unit
) {
    // Here the missing-item check protects the items[selectedIndex] lookup below, which would
    // otherwise get -1.
    val selectedIndex = items.indexOf(selectedItem)
    if (selectedIndex == -1) {
        throw IllegalArgumentException("selectedItem not in list")
    }

    CustomDropdownField(items, selectedIndex, onItemSelected, itemToString, modifier, textField)
}

/**
 * The index is not checked: a value outside 0 until items.size throws when the field text is read.
 */
@Composable
fun <T> CustomDropdownField(
    items: List<T>,
    selectedIndex: Int,
    onItemSelected: ((index: Int, item: T) -> Unit)? = null,
    itemToString: (T) -> String = { it.toString() },
    modifier: Modifier = Modifier,
    textField: @Composable (expanded: Boolean, selectedItemString: String) -> Unit
) {
    // remember keeps expanded across recompositions but not across removal from the composition;
    // it starts closed.
    var expanded by remember { mutableStateOf(false) }

    // The box reports taps on the field through this callback, which stores the new open state.
    ExposedDropdownMenuBox(expanded, { expanded = it }, modifier) {
        textField(expanded, itemToString(items[selectedIndex]))
        // A dismiss request, such as a tap outside the menu, only closes it and does not report a
        // selection.
        DropdownMenu(expanded, { expanded = false }) {
            for ((index, item) in items.withIndex()) {
                // The callback runs before the menu closes; choosing the item that is already
                // selected still reports it.
                DropdownMenuItem(text = { Text(itemToString(item)) }, onClick = {
                    onItemSelected?.invoke(index, item)
                    expanded = false
                })
            }
        }
    }
}

/**
 * The arrow rests at 360 degrees and turns to 180 while open, so closing animates it back by half
 * a turn.
 */
@Composable
fun ExposedDropdownFieldTrailingIcon(expanded: Boolean, modifier: Modifier = Modifier) {
    // Rotates the arrow to point up while the menu is expanded
    val angle: Float by animateFloatAsState(if (expanded) 180f else 360f)
    Icon(
        IxlavikTheme.iconStyle.KeyboardArrowDown,
        "Trailing icon for exposed dropdown menu",
        modifier = modifier.graphicsLayer(rotationZ = angle)
    )
}
