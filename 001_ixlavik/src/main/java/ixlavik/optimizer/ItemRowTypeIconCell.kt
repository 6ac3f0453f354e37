/*
 * Renders a grid cell with one item's type icon, handing the drawing to the shared icon cell
 * content.
 */
package ixlavik.optimizer

import androidx.compose.runtime.Composable
import compose.widgets.GridScope
import ixlavik.fitting.EveItem
import ixlavik.ui.fiteditor.TypeIconCellContent

internal class ItemRowTypeIconCell(private val item: EveItem<*>) {
    @Composable
    operator fun invoke(cell: GridScope.GridCellScope) {
        TypeIconCellContent(item)
    }
}
