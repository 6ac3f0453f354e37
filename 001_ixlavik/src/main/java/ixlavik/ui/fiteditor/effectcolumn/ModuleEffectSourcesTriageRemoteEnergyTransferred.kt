/*
 * Walks the fit's modules and returns the energy-transferred property of the first remote
 * capacitor transmitter whose property is in affectedProperties. Returns null if none matches.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.typeid.isRemoteCapacitorTransmitter
import ixlavik.IxlavikContext
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object ModuleEffectSourcesTriageRemoteEnergyTransferred {
    @Composable
    operator fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? {
        for (module in fit.modules.all) {
            val property =
                module
                    .takeIf {
                        IxlavikContext.eveData.isRemoteCapacitorTransmitter(
                            it.type,
                        )
                    }?.energyTransferred
            // A transmitter whose property is not in the set is passed over, and the loop moves on
            // to later modules.
            if (property != null && property in affectedProperties) return property
        }
        return null
    }
}
