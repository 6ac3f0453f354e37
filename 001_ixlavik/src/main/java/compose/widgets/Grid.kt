/*
 * Interfaces for building a grid: a grid scope makes rows, a row scope makes cells at column
 * indexes with an optional span, and a header row scope adds capitalised helpers for header rows.
 * The layout itself is left to an implementation such as SimpleGrid.
 */
package compose.widgets

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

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
