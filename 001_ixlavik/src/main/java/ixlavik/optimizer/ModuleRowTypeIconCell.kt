/*
 * Renders a grid cell with a module's type icon; unlike the name cell, the module must not be
 * null.
 */
package ixlavik.optimizer

import androidx.compose.runtime.Composable
import compose.widgets.GridScope
import ixlavik.fitting.Module
import ixlavik.ui.fiteditor.TypeIconCellContent

internal class ModuleRowTypeIconCell(private val module: Module) {
    @Composable
    operator fun invoke(cell: GridScope.GridCellScope) {
        TypeIconCellContent(module)
    }
}
