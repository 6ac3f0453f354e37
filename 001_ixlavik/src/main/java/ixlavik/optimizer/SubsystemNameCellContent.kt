/*
 * Shows a subsystem's name in a grid cell as a single line that ends in an ellipsis when too long.
 */
package ixlavik.optimizer

import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import compose.widgets.GridScope
import ixlavik.fitting.Subsystem
import ixlavik.ui.shortName

@Suppress("NOTHING_TO_INLINE")
@Composable
internal inline fun GridScope.GridCellScope.SubsystemNameCellContent(subsystem: Subsystem) {
    // The text comes from shortName, called with the subsystem's type and true. The style is
    // LocalTextStyle, so it follows whatever style the enclosing composition provides.
    Text(
        text = shortName(subsystem.type, true),
        style = LocalTextStyle.current,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1)
}
