/*
 * Implements the grid scope as a column of rows, each laid out with the same column widths so
 * cells line up across rows. A cell tags its content with its column index and span through
 * layoutId, and the row layout reads those tags back to size and place each cell. One scope object
 * is remembered for each set of widths, flex column and default row modifier.
 */
package compose.widgets

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Read back by the row layout through a cast, which fails for any row child not made with cell.
 */
private class CellId(val index: Int, val span: Int)

/**
 * The index of the row given by [GridScope.inRow], for the row composables inside it.
 */
val localGridRowIndex = compositionLocalOf { 0 }

/**
 * A grid of rows whose cells line up in columns of fixed widths; the column [flexColumn] takes
 * whatever width the others leave.
 */
@Composable
fun SimpleGrid(
    columnWidths: List<Dp>,
    flexColumn: Int,
    modifier: Modifier = Modifier,
    defaultRowModifier: Modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
    content: @Composable GridScope.() -> Unit,
) {
    // Re-created whenever any of the three arguments changes.
    val scope = remember(columnWidths, flexColumn, defaultRowModifier) {
        SimpleGridScope(columnWidths, flexColumn, defaultRowModifier)
    }
    Column(modifier) {
        scope.content()
    }
}

private class SimpleGridScope(
    private val columnWidths: List<Dp>,
    private val flexColumn: Int,
    override val defaultRowModifier: Modifier,
) : GridScope {
    private val rowScope = object : GridScope.GridRowScope {
        @Composable
        override fun cell(index: Int, span: Int, modifier: Modifier, content: @Composable GridScope.GridCellScope.() -> Unit) {
            Box(modifier.layoutId(CellId(index, span)), contentAlignment = Alignment.CenterStart) {
                cellScope.content()
            }
        }
    }

    private val cellScope = object : GridScope.GridCellScope {}

    @Composable
    override fun row(index: Int, modifier: Modifier, content: @Composable GridScope.GridRowScope.() -> Unit) {
        // Keyed by index, so state inside a row follows that row when rows are inserted or
        // reordered.
        key(index) {
            Layout(content = { rowScope.content() }, modifier = modifier) { measurables, constraints ->
                val widths = columnWidths.map { it.roundToPx() }.toMutableList()
                // With unbounded width the row takes the sum of the listed widths, which leaves
                // the flex column at its own listed width.
                val maxWidth = if (constraints.hasBoundedWidth) constraints.maxWidth else widths.sum()
                // The flex column gets what the others leave: widths 50, 100, 30 px in 300 px with
                // flex column 1 give 300 - (180 - 100) = 220. It is clamped to 0 when the fixed
                // columns alone are wider.
                widths[flexColumn] = (maxWidth - (widths.sum() - widths[flexColumn])).coerceAtLeast(0)
                // Holds each column's left edge plus the total at the end, e.g. [0, 50, 270, 300];
                // the extra entry lets starts[end] work for the last column.
                val starts = widths.runningFold(0) { acc, w -> acc + w }
                val placeables = measurables.map { measurable ->
                    val id = measurable.layoutId as CellId
                    // A span is cut off at the last column; the width is the distance between
                    // column starts, e.g. index 1 with span 2 above gives 300 - 50 = 250.
                    val end = (id.index + id.span).coerceAtMost(widths.size)
                    val width = starts[end] - starts[id.index]
                    id to measurable.measure(Constraints(minWidth = width, maxWidth = width))
                }
                // The row is as tall as its tallest cell, but never below minHeight; a row with no
                // cells is minHeight tall.
                val height = placeables.maxOfOrNull { it.second.height }?.coerceAtLeast(constraints.minHeight) ?: constraints.minHeight
                layout(maxWidth, height) {
                    for ((id, placeable) in placeables)
                        // Cells start at their column's left edge and are centred vertically in
                        // the row.
                        placeable.place(starts[id.index], (height - placeable.height) / 2)
                }
            }
        }
    }

    @Composable
    override fun inRow(rowIndex: Int, content: @Composable () -> Unit) = key(rowIndex) {
        CompositionLocalProvider(localGridRowIndex provides rowIndex, content = content)
    }
}
