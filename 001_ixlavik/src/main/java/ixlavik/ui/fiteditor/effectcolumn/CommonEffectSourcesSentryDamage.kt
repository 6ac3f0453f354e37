package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/** Damage multiplier of the first drone group whose property is among the affected ones. */
internal object CommonEffectSourcesSentryDamage {
    /**
     * Drone groups without a damage multiplier are skipped; the first match in order wins, else
     * null.
     */
    @Composable
    operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? =
        fit.drones.all.firstNotNullOfOrNull { drone ->
            drone.damageMultiplier?.takeIf { it in affectedProperties }
        }
}
