/*
 * Supplies two swappable composable slots for item-selection fields. One picks between a "No
 * matches" message and a height-capped dropdown. The other draws an item type's small icon, a gap,
 * then one ellipsized line of text. Both are internal vars, so code in the same module can replace
 * them.
 */
package ixlavik.utils

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import compose.utils.HSpacer

import eve.data.EveItemType

import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme

object ItemSelectionFieldsContent {

    // Shows "no matches" for an empty result list, otherwise the dropdown limited to 250dp height
    internal var noMatchesOrDropdown: @Composable (List<*>?, @Composable (Modifier) -> Unit) -> Unit =
        { matches, dropdownMenu ->
            if (matches?.isEmpty() == true) {
                // A null list skips this branch and shows the dropdown, so only an empty, non-null
                // list shows the message.
                Text("No matches")
            } else {
                // The height cap works only if the caller's dropdown applies the modifier it is
                // given.
                dropdownMenu(Modifier.heightIn(max = 250.dp))
            }
        }

    /**
     * This runs in a RowScope, so the icon, spacer and text sit side by side. The text shown is
     * the String argument, not a name read from the item type.
     */
    internal var itemTypeIconAndName: @Composable RowScope.(EveItemType, String) -> Unit =
        { itemType, text ->
            Icons.EveItemType(itemType, Modifier.size(IxlavikTheme.sizes.eveTypeIconSmall))

            HSpacer(IxlavikTheme.spacing.xsmall)

            Text(
                text = text,
                style = LocalTextStyle.current,
                overflow = TextOverflow.Ellipsis,
                softWrap = true,
                maxLines = 1,
            )
        }
}
