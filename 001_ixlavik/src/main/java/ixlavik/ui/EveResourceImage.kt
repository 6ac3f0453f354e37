/*
 * Draws placeholder icons for EVE item types and market groups as plain coloured shapes. The first
 * matching item type category in the when chooses the colour, and any other item type gets the
 * last colour. Items are drawn as rounded squares and market groups as circles. Both overloads go
 * through PlaceholderImage, which sets the icon's size from the theme.
 */
package ixlavik.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import eve.data.BoosterType
import eve.data.ChargeType
import eve.data.DroneType
import eve.data.EveItemType
import eve.data.ImplantType
import eve.data.MarketGroup
import eve.data.ModuleType
import eve.data.ShipType
import eve.data.SkillType
import eve.data.SubsystemType

// Placeholder icons: one plain shape per item category.
@Composable
fun EveResourceImage(itemType: EveItemType, contentDescription: String?, modifier: Modifier) {
    // Checked in order, so the first matching category wins, and else covers every EveItemType not
    // listed.
    val color = when (itemType) {
        is ShipType -> Color(0xFF3F7FBF)
        is ModuleType -> Color(0xFF8A8F96)
        is ChargeType -> Color(0xFFC98A2B)
        is DroneType -> Color(0xFF4E9A5B)
        is ImplantType -> Color(0xFF9C5BB5)
        is BoosterType -> Color(0xFFC0504D)
        is SubsystemType -> Color(0xFF3AA3A3)
        is SkillType -> Color(0xFFB5A642)
        else -> Color(0xFF6D6D8C)
    }
    // A corner percentage of 20 rounds each corner by a fifth of the shape's smaller side.
    PlaceholderImage(color, RoundedCornerShape(20), contentDescription, modifier)
}

@Composable
fun EveResourceImage(marketGroup: MarketGroup, contentDescription: String?, modifier: Modifier) =
    PlaceholderImage(Color(0xFF78909C), CircleShape, contentDescription, modifier)

/**
 * The size comes first and the padding after it, so the coloured shape is inset 2 dp inside the
 * themed icon size; contentDescription is set only when it is non-null.
 */
@Composable
private fun PlaceholderImage(color: Color, shape: Shape, contentDescription: String?, modifier: Modifier) = Box(
    modifier
        .size(IxlavikTheme.sizes.eveTypeIconSmall)
        .semantics { if (contentDescription != null) this.contentDescription = contentDescription }
        .padding(2.dp)
        .background(color, shape)
)
