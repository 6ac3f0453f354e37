package ixlavik.ui.widgets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ixlavik.ui.Switch
import ixlavik.ui.IxlavikTheme

/**
 * Two Texts with a switch on the right side.
 *
 * @param text A effective text description.
 * @param detailedText Addition detailed text description.
 * @param checked A boolean to hold switch state.
 * @param onCheckChange A callback function to handle checked status change.
 * @param modifier A Modifier to decorate.
 */
@Composable
fun SwitchWithText(
    text: String,
    detailedText: String,
    checked: Boolean,
    onCheckChange: (Boolean) -> Unit,
    modifier: Modifier,
) {
    // Centering vertically keeps the switch level with the middle of both texts together.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight makes the column take all width the switch leaves free, so the switch stays
        // at the right edge and long text wraps instead of pushing it out.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xxxsmall),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = text
            )
            Text(
                text = detailedText, style = IxlavikTheme.textStyles.detailedText
            )
        }
        // The switch holds no state of its own; it shows `checked` and reports taps through
        // `onCheckChange`.
        IxlavikTheme.Switch(
            checked = checked,
            onCheckedChange = onCheckChange
        )
    }
}
