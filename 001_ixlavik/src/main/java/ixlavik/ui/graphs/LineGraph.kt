/*
 * Draws a line chart on a Compose Canvas. Both axes start at zero, and grid lines and labels fall
 * on round steps from tickStep. Each GraphLine is stroked as a polyline in its own colour. Margins
 * come from measured text: the widest y tick label sets the left edge, the y title the top, and
 * twice the x title height the bottom. Values map linearly to pixels, x against xMax and y against
 * yTop, which is yMax rounded up to a whole step.
 */
package ixlavik.ui.graphs

import androidx.compose.foundation.Canvas
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

/**
 * Points are (x, y) pairs in data units and are joined in list order.
 */
class GraphLine(val color: Color, val points: List<Pair<Double, Double>>)

// Distinct colours for the lines, in the order the fits were added
val graphLineColors = listOf(
    Color(0xFF1F77B4), Color(0xFFFF7F0E), Color(0xFF2CA02C), Color(0xFFD62728), Color(0xFF9467BD),
    Color(0xFF8C564B), Color(0xFFE377C2), Color(0xFF7F7F7F), Color(0xFFBCBD22), Color(0xFF17BECF),
)

// A round step (1, 2 or 5 times a power of ten) that splits 0..max into at most about 6 parts
private fun tickStep(max: Double): Double {
    /**
     * Example: max 1000 gives raw ≈ 166.7 and magnitude 100. The first multiplier reaching raw is
     * 2, so the step is 200 and the ticks are 0, 200 … 1000. Including 10 means some multiplier
     * always matches, since raw is below ten times its magnitude.
     */
    val raw = max / 6
    val magnitude = 10.0.pow(floor(log10(raw)))
    return listOf(1.0, 2.0, 5.0, 10.0).first { it * magnitude >= raw } * magnitude
}

/**
 * Plots the lines over 0..[xMax] and 0..[yMax], with labelled axes and grid lines at round values.
 */
@Composable
fun LineGraph(
    lines: List<GraphLine>,
    xMax: Double,
    yMax: Double,
    xLabel: String,
    yLabel: String,
    formatX: (Double) -> String,
    formatY: (Double) -> String,
    modifier: Modifier = Modifier,
) {
    val textMeasurer = rememberTextMeasurer()
    val textStyle = LocalTextStyle.current.copy(fontSize = MaterialTheme.typography.caption.fontSize)
    val axisColor = MaterialTheme.colors.onSurface
    val gridColor = axisColor.copy(alpha = 0.12f)
    // The x ticks stop at the last step not beyond xMax, so the x axis is not stretched. For
    // example, xMax 45000 gives a step of 10000 and ticks 0 to 40000.
    val xTicks = tickStep(xMax).let { step -> (0..floor(xMax / step).toInt()).map { it * step } }
    val yStep = tickStep(yMax)
    // The y axis is rounded up to a whole step. For example, yMax 130 gives a step of 50, yTop 150
    // and ticks 0, 50, 100, 150.
    val yTop = ceil(yMax / yStep) * yStep
    val yTicks = (0..(yTop / yStep).toInt()).map { it * yStep }
    Canvas(modifier) {
        val gap = 6.dp.toPx()
        val yTickLabels = yTicks.map { textMeasurer.measure(formatY(it), textStyle) }
        val yLabelLayout = textMeasurer.measure(yLabel, textStyle)
        val xLabelLayout = textMeasurer.measure(xLabel, textStyle)
        val left = yTickLabels.maxOf { it.size.width } + 2 * gap
        val top = yLabelLayout.size.height + 2 * gap
        val bottom = size.height - xLabelLayout.size.height * 2 - 3 * gap
        val right = size.width - 4 * gap
        // When the canvas is too small for the margins, nothing at all is drawn.
        if (right <= left || bottom <= top) return@Canvas
        fun x(value: Double) = left + (value / xMax).toFloat() * (right - left)
        // Subtracting from bottom flips the axis, because canvas y grows downwards.
        fun y(value: Double) = bottom - (value / yTop).toFloat() * (bottom - top)

        for ((value, layout) in yTicks.zip(yTickLabels)) {
            drawLine(gridColor, Offset(left, y(value)), Offset(right, y(value)))
            // Each y label is right-aligned a gap to the left of the plot and centred on its grid
            // line.
            drawText(layout, axisColor, Offset(left - gap - layout.size.width, y(value) - layout.size.height / 2))
        }
        for (value in xTicks) {
            drawLine(gridColor, Offset(x(value), top), Offset(x(value), bottom))
            // Each x label is measured here, per tick, and centred under its grid line.
            val layout = textMeasurer.measure(formatX(value), textStyle)
            drawText(layout, axisColor, Offset(x(value) - layout.size.width / 2, bottom + gap))
        }
        drawLine(axisColor, Offset(left, top), Offset(left, bottom))
        drawLine(axisColor, Offset(left, bottom), Offset(right, bottom))
        drawText(yLabelLayout, axisColor, Offset(gap, gap))
        drawText(
            xLabelLayout, axisColor,
            Offset((left + right - xLabelLayout.size.width) / 2, size.height - xLabelLayout.size.height - gap)
        )

        for (line in lines) {
            val path = Path()
            // The first point starts the path, and each later point extends it with a straight
            // segment.
            line.points.forEachIndexed { index, (xValue, yValue) ->
                if (index == 0) path.moveTo(x(xValue), y(yValue)) else path.lineTo(x(xValue), y(yValue))
            }
            drawPath(path, line.color, style = Stroke(width = 2.dp.toPx(), join = StrokeJoin.Round))
        }
    }
}
