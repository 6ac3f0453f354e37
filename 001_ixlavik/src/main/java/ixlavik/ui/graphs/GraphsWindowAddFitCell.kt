/*
 * Renders a fixed "Add fit" grid-cell label on one line, in extra-light weight, ending in an
 * ellipsis when space runs short.
 */
package ixlavik.ui.graphs

import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

import compose.widgets.GridScope

internal object GraphsWindowAddFitCell {
	/**
	 * The cell scope is never read, so every cell shows the same text.
	 */
	@Composable
	operator fun invoke(cell: GridScope.GridCellScope) = Text(
		text = "Add fit",
		overflow = TextOverflow.Ellipsis,
		maxLines = 1,
		style = LocalTextStyle.current.copy(fontWeight = FontWeight.ExtraLight),
	)
}
