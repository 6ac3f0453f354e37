/*
 * Renders a grid cell with a module's name, or a fixed label when the slot holds none.
 */
package ixlavik.optimizer

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import compose.widgets.GridScope
import ixlavik.fitting.Module

internal class ModuleRowNameCell(private val module: Module?) {
    @Composable
    operator fun invoke(cell: GridScope.GridCellScope) {
        // A null module marks an empty slot, so the label is shown.
        val name = module?.name ?: "Empty Slot"
        Text(name, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
