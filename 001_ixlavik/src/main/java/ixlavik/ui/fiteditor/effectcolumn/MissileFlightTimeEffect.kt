/*
 * Finds the first module whose loaded charge has its missile flight time property in the affected
 * set, or null if none does.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

object MissileFlightTimeEffect {
	@Composable
	operator fun invoke(
		fit: Fit,
		affectedProperties: Set<AttributeProperty<*>>,
	): AttributeProperty<*>? =
		fit.modules.all.firstNotNullOfOrNull {
			// Modules with no charge, or whose property is not affected, give null and are
			// skipped, so the earliest match wins.
			it.loadedCharge?.missileFlightTime?.takeIf { property -> property in affectedProperties }
		}
}
