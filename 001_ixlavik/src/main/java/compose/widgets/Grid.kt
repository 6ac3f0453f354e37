package compose.widgets

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp

interface GridScope {
    val defaultRowModifier: Modifier

    @Composable
    fun row(index: Int, modifier: Modifier = Modifier, content: @Composable GridRowScope.() -> Unit)

    // Groups the rows composed by content under the given row index.
    @Composable
    fun inRow(rowIndex: Int, content: @Composable () -> Unit)

    interface GridRowScope {
        @Composable
        fun cell(index: Int, span: Int = 1, modifier: Modifier = Modifier, content: @Composable GridCellScope.() -> Unit)

        @Composable
        fun emptyCell(index: Int) = Unit
    }

    interface GridCellScope
}

interface HeaderRowScope : GridScope.GridRowScope {
    @Composable
    fun EmptyCell(index: Int) = emptyCell(index)
}

@Composable
fun HeaderRowScope.TextCell(index: Int, text: String, modifier: Modifier = Modifier) =
    cell(index, modifier = modifier) { Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis) }

// A grid whose column widths are fixed; a cell spanning several columns gets their summed width.
@Composable
fun SimpleGrid(
    columnWidths: List<Dp>,
    modifier: Modifier = Modifier,
    defaultRowModifier: Modifier = Modifier,
    content: @Composable GridScope.() -> Unit,
) {
    val scope = remember(columnWidths, defaultRowModifier) { SimpleGridScope(columnWidths, defaultRowModifier) }
    Column(modifier) { scope.content() }
}

private class CellPosition(val index: Int, val span: Int)

private object SimpleCellScope : GridScope.GridCellScope

private object SimpleRowScope : HeaderRowScope {
    @Composable
    override fun cell(index: Int, span: Int, modifier: Modifier, content: @Composable GridScope.GridCellScope.() -> Unit) {
        Box(modifier.layoutId(CellPosition(index, span)), contentAlignment = Alignment.CenterStart) {
            SimpleCellScope.content()
        }
    }
}

private class SimpleGridScope(private val columnWidths: List<Dp>, override val defaultRowModifier: Modifier) : GridScope {
    @Composable
    override fun row(index: Int, modifier: Modifier, content: @Composable GridScope.GridRowScope.() -> Unit) {
        key(index) {
            Layout(content = { SimpleRowScope.content() }, modifier = modifier) { measurables, constraints ->
                val starts = columnWidths.runningFold(0) { x, width -> x + width.roundToPx() }
                val placeables = measurables.map {
                    val position = it.layoutId as? CellPosition ?: CellPosition(0, columnWidths.size)
                    val end = (position.index + position.span).coerceAtMost(columnWidths.size)
                    val width = starts[end] - starts[position.index]
                    starts[position.index] to it.measure(Constraints(width, width, 0, Constraints.Infinity))
                }
                val height = placeables.maxOfOrNull { it.second.height } ?: 0
                val width = if (constraints.hasBoundedWidth) constraints.maxWidth else starts.last()
                layout(width, height) {
                    placeables.forEach { (x, placeable) -> placeable.place(x, (height - placeable.height) / 2) }
                }
            }
        }
    }

    @Composable
    override fun inRow(rowIndex: Int, content: @Composable () -> Unit) = key(rowIndex) { content() }
}
