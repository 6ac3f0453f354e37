/*
 * Renders one grid row per attribute into a caller-supplied GridScope, with the attribute's name,
 * its value on the item type and, when an item is given, the item's own value, each value
 * formatted with units.
 */
package ixlavik.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

import compose.widgets.GridScope

import eve.data.Attribute
import eve.data.EveItemType
import eve.data.rawAttributeValueToStringWithUnits

import ixlavik.fitting.EveItem

class AttributeValuesGrid(
	val attributes: List<Attribute<*>>,
	val item: EveItem<*>?,
	val itemType: EveItemType
) {
	/**
	 * Row index i comes from the list position, so it both identifies the row and picks the
	 * alternating background shade.
	 */
	@Composable
	operator fun invoke(grid: GridScope) {
		attributes.forEachIndexed { i, attribute ->
			grid.row(
				index = i,
				modifier = Modifier.background(IxlavikTheme.colors.alternatingRowBackground(i)) then grid.defaultRowModifier
			) {
				cell(0) {
					Text(displayName(attribute) + " ", maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.fillMaxWidth())
				}
				cell(1) {
					// Column 1 reads from itemType alone, so it does not depend on whether item is
					// null.
					val attributeValue = itemType.attributeValues.getDoubleValue(attribute)
					Text(
						rawAttributeValueToStringWithUnits(attributeValue, attribute) + "\n",
						maxLines = 1,
						overflow = TextOverflow.Ellipsis,
						modifier = Modifier.fillMaxWidth()
					)
				}
				if (item != null) {
					cell(2) {
						// When propertyOrNull yields null, cell 2 is still declared but stays
						// empty.
						item.propertyOrNull(attribute)?.doubleValue?.let { attributeValue ->
							Text(
								rawAttributeValueToStringWithUnits(attributeValue, attribute) + "\n",
								maxLines = 1,
								overflow = TextOverflow.Ellipsis,
								modifier = Modifier.fillMaxWidth()
							)
						}
					}
				}
			}
		}
	}
}
