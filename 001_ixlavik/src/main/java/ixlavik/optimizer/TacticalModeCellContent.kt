package ixlavik.optimizer

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import compose.widgets.GridScope
import ixlavik.fitting.TacticalMode
import ixlavik.ui.shortName

/**
 * Content of the grid cell showing the short name of a tactical mode on a single, ellipsized line.
 *
 * @param tacticalMode The tactical mode whose name is displayed.
 */
class TacticalModeCellContent(private val tacticalMode: TacticalMode) {
    /**
     * The cell scope parameter goes unused here, so the content is the same wherever the cell sits
     * in the grid.
     */
    @Composable
    operator fun invoke(cell: GridScope.GridCellScope) {
        // A single line with an ellipsis keeps the row height fixed when a name is wider than its
        // column.
        Text(text = tacticalMode.type.shortName(), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
