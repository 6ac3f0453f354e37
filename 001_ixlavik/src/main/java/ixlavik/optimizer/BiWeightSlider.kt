package ixlavik.optimizer

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Slider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

/**
 * Balances two goals: the weight is 1 at the goal 1 end and 0 at the goal 2 end. On release, values
 * near an end snap to it.
 */
@Composable
fun ColumnScope.BiWeightSlider(
    weight: MutableState<Double>,
    defaultWeight: Double,
    goal1Label: String,
    goal2Label: String,
    balanceText: String,
    enabled: Boolean,
) {
    // The row is split 1 : 2.5 : 1.5, so the goal 2 label gets more room than the goal 1 label.
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            Text(goal1Label)
        }
        // The slider runs from goal 1 on the left to goal 2 on the right
        Slider(
            value = (1 - weight.value).toFloat(),
            onValueChange = { weight.value = 1.0 - it },
            onValueChangeFinished = {
                weight.value = when {
                    // The ends are checked before the default, so they win when both are within
                    // 0.02. For example, 0.985 becomes 1.0, and with a default of 0.5, 0.51
                    // becomes 0.5.
                    weight.value < 0.02 -> 0.0
                    weight.value > 0.98 -> 1.0
                    (weight.value - defaultWeight) in -0.02..0.02 -> defaultWeight
                    else -> weight.value
                }
            },
            enabled = enabled,
            modifier = Modifier.weight(2.5f),
        )
        Box(Modifier.weight(1.5f), contentAlignment = Alignment.CenterEnd) {
            Text(goal2Label, textAlign = TextAlign.End)
        }
    }
    // This spans the full width under the row, so it stays centered whatever the labels' widths.
    Text(balanceText, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
}
