/*
 * Lays out fit statistics as a grid of rows with `statsPerRow` equal-width cells each. Every cell
 * shows the stat's name as a dimmed caption above its content. A cell gets a hover tooltip only
 * when it has tooltip lines or a footer; the lines come first, then the footer.
 */
package ixlavik.ui.fitstats

import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ixlavik.ui.fiteditor.ValueWithDescription

/**
 * Each tooltip entry is shown as its bold text followed by its description. The footer is drawn
 * after them in the same tooltip column.
 */
class Stat(
    val name: String,
    val content: String,
    val tooltip: List<ValueWithDescription> = emptyList(),
    val tooltipFooter: (@Composable ColumnScope.() -> Unit)? = null,
)

@Composable
fun StatsTable(statsPerRow: Int, stats: Array<out Stat>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The last row may be short: 5 stats at 3 per row give rows of 3 and 2. chunked throws for
        // a `statsPerRow` of zero or less.
        for (rowStats in stats.asList().chunked(statsPerRow)) {
            Row {
                for (stat in rowStats)
                    StatCell(stat, Modifier.weight(1f))
                // Spacers of the same weight fill the missing cells, so the cells of a short last
                // row keep the width of those above.
                repeat(statsPerRow - rowStats.size) {
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

@Composable
private fun StatCell(stat: Stat, modifier: Modifier) {
    val content = @Composable {
        Column {
            CompositionLocalProvider(LocalContentAlpha provides ContentAlpha.medium) {
                Text(stat.name, style = MaterialTheme.typography.caption)
            }
            Text(stat.content)
        }
    }
    // With no tooltip lines and no footer, the cell is a plain column and gets no hover area.
    if (stat.tooltip.isEmpty() && (stat.tooltipFooter == null)) {
        Column(modifier) { content() }
        return
    }
    TooltipArea(
        modifier = modifier,
        tooltip = {
            Surface(elevation = 4.dp, shape = MaterialTheme.shapes.small) {
                Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    for (value in stat.tooltip) {
                        Row {
                            Text(value.text, fontWeight = FontWeight.Bold)
                            Text(" ${value.description}")
                        }
                    }
                    // Called with the tooltip column as receiver, so the footer is laid out under
                    // the value rows.
                    stat.tooltipFooter?.invoke(this)
                }
            }
        },
        content = content,
    )
}
