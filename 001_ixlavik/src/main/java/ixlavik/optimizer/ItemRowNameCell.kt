/*
 * Renders one grid cell with an item's name, as produced by the supplied formatter, on a single
 * line.
 */
package ixlavik.optimizer

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import compose.widgets.GridScope
import ixlavik.fitting.EveItem

private class ItemRowNameCell(
    private val itemToString: (EveItem<*>) -> String,
    private val item: EveItem<*>
) {
    @Composable
    operator fun invoke(cell: GridScope.GridCellScope) {
        val name = itemToString(item)
        // Long names end in an ellipsis instead of wrapping.
        Text(name, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
