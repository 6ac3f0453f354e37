/*
 * Shows an OK checkmark icon with a "Fit looks good" tooltip, placed where the constructor's
 * placement element says.
 */
package ixlavik.ui.fiteditor

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import compose.utils.EasyTooltipPlacement

import ixlavik.ui.Icons
import ixlavik.ui.tooltip

internal class FitOkTooltipContent(
    private val tooltipPlacement: EasyTooltipPlacement.Element
) {

    /**
     * As an extension on AnimatedVisibilityScope, this can only be called inside an
     * AnimatedVisibility content block.
     */
    @Composable
    fun AnimatedVisibilityScope.Content() {
        Icons.OkCheckmark(
            Modifier.tooltip("Fit looks good", placement = tooltipPlacement)
        )
    }

}
