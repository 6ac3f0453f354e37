/*
 * Draws a 16 dp delete icon with caller-chosen padding and a tooltip naming the item type to
 * remove.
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
internal fun RemoveItemIcon(itemType: EveItemType, iconPadding: Dp) {
  // Size follows padding in the chain, so the glyph stays 16 dp and the padding widens the area.
  Icons.Delete(
      Modifier.tooltip("Remove ${itemType.name}")
          .padding(iconPadding)
          .size(16.dp))
}
