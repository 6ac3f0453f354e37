package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit

/**
 * Вычисляемое свойство: эффективный здоровье группы дронов.
 *
 * Значение берётся из droneGroup.defenses; фит не используется.
 */
internal object DroneEhpProperty {
    @Composable
    operator fun invoke(fit: Fit, droneGroup: DroneGroup): Double { return droneGroup.defenses.ehp }
}
