/*
 * Renders one read-only grid cell that shows how the optimizer may treat a slot. It draws a
 * tri-state checkbox and a one-word caption in a row, and the row carries a tooltip that explains
 * the current state.
 */
package ixlavik.optimizer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.Text
import androidx.compose.material.TriStateCheckbox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.style.TextOverflow
import compose.utils.LocalEnabled
import compose.widgets.GridScope
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.tooltip

@Suppress("NOTHING_TO_INLINE")
@Composable
internal inline fun GridScope.GridCellScope.AllowedSlotChangeCellContent(state: ToggleableState) {
    // Each of the three states has its own tooltip sentence. The when is an expression over the
    // enum, so it must cover every state, and adding a new state would stop this from compiling.
    val tooltipText = when (state) {
        ToggleableState.Off -> "Optimizer will not change this slot"
        ToggleableState.On -> "Optimizer may fit any module in this slot"
        ToggleableState.Indeterminate -> "Optimizer may fit a variation of the current module in this slot"
    }
    Row(
        modifier = tooltip(Modifier, tooltipText),
        horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xxsmall),
        verticalAlignment = Alignment.CenterVertically) {
        // Because onClick is null, the checkbox only displays the state and cannot be toggled
        // here. Its enabled look follows LocalEnabled from the surrounding composition.
        TriStateCheckbox(
            state = state,
            onClick = null,
            enabled = LocalEnabled.current,
            colors = IxlavikTheme.colors.checkboxColors())
        // The caption matches the tooltip: Off reads None, On reads Any, Indeterminate reads
        // Variants.
        val text = when (state) {
            ToggleableState.Off -> "None"
            ToggleableState.On -> "Any"
            ToggleableState.Indeterminate -> "Variants"
        }
        Text(
            text = text,
            style = IxlavikTheme.textStyles.caption,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1)
    }
}
