/*
 * Draws a section heading inside a grid cell as one line of text in the fit editor section title
 * style, ending in an ellipsis when too long.
 */
package ixlavik.optimizer

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import compose.widgets.GridScope
import ixlavik.ui.IxlavikTheme

@Suppress("NOTHING_TO_INLINE")
@Composable
internal inline fun GridScope.GridCellScope.SectionTitleCellContent(text: String) {
    Text(
        text = text,
        style = IxlavikTheme.textStyles.fitEditorSectionTitle,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1)
}
