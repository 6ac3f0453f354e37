/*
 * Helpers that give an imported module type its starting state and its extra attributes.
 */
package ixlavik.formats

import eve.data.ModuleSlotType
import eve.data.ModuleType
import ixlavik.IxlavikContext
import ixlavik.fitting.Module
import ixlavik.storage.ExtraAttribute
import ixlavik.storage.SpoolupCyclesExtraAttribute
import ixlavik.utils.defaultInitialState

internal fun ModuleType.importedState(isOffline: Boolean = false): Module.State {
    return when {
        // The rig check comes first, so rigs stay ONLINE even when isOffline is true.
        slotType == ModuleSlotType.RIG -> Module.State.ONLINE
        isOffline -> Module.State.OFFLINE
        else -> defaultInitialState(this)
    }
}

internal fun ModuleType.importedExtraAttributes(): List<ExtraAttribute<Module>> {
    val eveData = IxlavikContext.eveData
    // Only types with the spoolup cycles attribute get an entry, and that entry is MAX.
    return if (hasAttribute(eveData.attributes.spoolupCycles)) listOf(SpoolupCyclesExtraAttribute.MAX) else emptyList()
}
