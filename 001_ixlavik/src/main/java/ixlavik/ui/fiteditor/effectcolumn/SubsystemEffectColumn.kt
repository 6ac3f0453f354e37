/*
 * Supplies two cells for subsystems. One lists what the subsystem changes on its fit, through the
 * same EFFECTS_ON_FIT sources the module column uses. The other lists the slots, hardpoints, CPU
 * and power its type adds, read from its attributes.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.foundation.layout.Column
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import eve.data.SubsystemType
import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.fitting.Subsystem
import ixlavik.ui.widgets.TextAndTooltip

/**
 * Unlike modules, a subsystem never gets a main source; only its effects on the fit are shown.
 */
@Composable
fun displayedSubsystemEffect(fit: Fit, subsystem: Subsystem): TextAndTooltip? =
    AffectingItemInfo(fit, subsystem.appliedEffectsByTargetProperty())
        .withoutMainSource(*ModuleEffectSources.EFFECTS_ON_FIT)

// The attribute of each resource a subsystem adds, with its short (cell) and long (tooltip) name
private val fitResources = listOf(
    Triple("hiSlotModifier", "H", "High slots"),
    Triple("medSlotModifier", "M", "Medium slots"),
    Triple("lowSlotModifier", "L", "Low slots"),
    Triple("turretHardPointModifier", null, "Turret hardpoints"),
    Triple("launcherHardPointModifier", null, "Launcher hardpoints"),
    Triple("cpuOutput", null, "CPU output"),
    Triple("powerOutput", null, "Power output"),
)

/** The slots (in the cell) and other fitting resources (in the tooltip) the subsystem adds to the ship. */
@Composable
fun SubsystemType.displayedSubsystemFitResources(): TextAndTooltip? {
    val attributes = IxlavikContext.eveData.attributes
    // Skips any attribute that the data does not know or the type does not have, and drops zero
    // amounts, so only resources actually added remain.
    val added = fitResources.mapNotNull { (attributeName, shortName, longName) ->
        val attribute = attributes.byNameOrNull(attributeName)?.takeIf { hasAttribute(it) } ?: return@mapNotNull null
        Triple(attributeValues.getDoubleValue(attribute), shortName, longName).takeIf { it.first != 0.0 }
    }
    if (added.isEmpty()) return null
    // Only entries with a short name go into the cell. Two high slots and one medium slot give the
    // signed amounts with H and M, joined by a space.
    val text = added.filter { it.second != null }.joinToString(" ") { (amount, shortName) ->
        "${amount.signedText(0)}$shortName"
    }
    val rows = added.map { (amount, _, longName) -> "$longName: ${amount.signedText()}" }
    // With no slot changes, for example only CPU output, the cell shows the first tooltip row in
    // full.
    return TextAndTooltip(text.ifEmpty { rows.first() }) { Column { rows.forEach { Text(it) } } }
}
