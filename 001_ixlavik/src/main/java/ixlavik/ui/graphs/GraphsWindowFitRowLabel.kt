package ixlavik.ui.graphs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.shortName

/**
 * Label for one fit row: the ship icon followed by "name (short ship name)". The row scope and the
 * String argument are never read.
 */
internal object GraphsWindowFitRowLabel {
	@Composable
	operator fun invoke(rowScope: RowScope, fitHandle: FitHandle, unused: String) = Row(
		horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small),
		verticalAlignment = Alignment.CenterVertically,
	) {
		// Looked up from shipTypeId on every recomposition, and shared by the icon and the text so
		// both show the same ship.
		val shipType = IxlavikContext.eveData.shipType(fitHandle.shipTypeId)
		Icons.EveItemType(shipType, Modifier.size(IxlavikTheme.sizes.eveTypeIconSmall))
		// Held to one line so a long fit name is cut with an ellipsis instead of making the row
		// taller.
		Text(
			text = "${fitHandle.name} (${shortName(shipType)})",
			overflow = TextOverflow.Ellipsis,
			maxLines = 1,
		)
	}
}
