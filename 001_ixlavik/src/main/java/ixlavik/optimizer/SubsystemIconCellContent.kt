/*
 * Shows a subsystem's icon in a grid cell by handing the subsystem straight to the fit editor's
 * shared type icon cell.
 */
package ixlavik.optimizer

import androidx.compose.runtime.Composable
import compose.widgets.GridScope
import ixlavik.fitting.Subsystem
import ixlavik.ui.fiteditor.TypeIconCellContent

@Suppress("NOTHING_TO_INLINE")
@Composable
internal inline fun GridScope.GridCellScope.SubsystemIconCellContent(subsystem: Subsystem) {
    TypeIconCellContent(subsystem)
}
