package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/**
 * Finds propulsion inertia modifier to display.
 * Only finds inertia modifier, does not react to affected properties.
 */
internal object InertiaModifierSource : @Composable (Fit) -> AttributeProperty<*> {

    /**
     * Has no affected-properties parameter, so the inertia modifier is returned unconditionally
     * and never null.
     */
    @Composable
    override fun invoke(fit: Fit): AttributeProperty<*> = fit.propulsion.inertiaModifier
}
