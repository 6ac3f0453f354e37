package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/**
 * Finds the propulsion mass to display.
 * Only finds mass, does not react to affected properties.
 */
internal object MassSource : @Composable (Fit) -> AttributeProperty<*> {

    /**
     * Has no affected-properties parameter, so propulsion mass is returned unconditionally and
     * never null.
     */
    @Composable
    override fun invoke(fit: Fit): AttributeProperty<*> = fit.propulsion.mass
}
