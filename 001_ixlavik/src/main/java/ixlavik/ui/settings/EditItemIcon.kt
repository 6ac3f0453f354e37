/*
 * Draws a 16 dp edit icon with caller-chosen padding and a tooltip naming the item type.
 */
package ixlavik.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import eve.data.EveItemType
import ixlavik.ui.Icons
import ixlavik.ui.tooltip

@Composable
internal fun EditItemIcon(itemType: EveItemType, iconPadding: Dp) {
  // Padding comes before size, so the glyph stays 16 dp and the padding adds space around it.
  Icons.Edit(
      Modifier.tooltip("Edit ${itemType.name}")
          .padding(iconPadding)
          .size(16.dp))
}
