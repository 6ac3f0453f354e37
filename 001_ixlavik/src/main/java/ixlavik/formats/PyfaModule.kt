/*
 * Turns one parsed module record into a StoredFit.StoredModule by looking up its module type and
 * optional mutaplasmid in EveData and mapping its numeric state. It returns null when the type
 * cannot be found.
 */
package ixlavik.formats

import eve.data.EveData
import ixlavik.fitting.Module
import ixlavik.storage.StoredFit
import ixlavik.ui.fiteditor.defaultMutatedName

internal data class PyfaModule(
    val dummySlot: Int,
    val position: Int,
    val itemId: Int,
    val baseItemId: Int,
    val state: Int,
    val chargeId: Int,
    val mutaplasmidId: Int,
    val mutators: List<PyfaMutator>,
) {
    /**
     * A baseItemId of 0 means there is no base, so itemId is used. For example, itemId 100 with
     * baseItemId 0 gives 100.
     */
    val baseModuleTypeId: Int get() = if (baseItemId == 0) itemId else baseItemId

    context(EveData)
    fun toStoredModule(): StoredFit.StoredModule? {
        // If both ids are 0, the result is 0, which is treated as no module.
        val baseModuleTypeId = baseModuleTypeId.takeIf { it != 0 } ?: return null
        val moduleType = moduleTypeOrNull(baseModuleTypeId) ?: return null
        // A mutaplasmidId of 0 means the module is not mutated, so mutation stays null.
        val mutaplasmid = mutaplasmidId.takeIf { it != 0 }?.let { mutaplasmid(it) }

        val mutation = mutaplasmid?.let {
            // Rolls keep the order of the mutators as (attrId, value) pairs.
            StoredFit.StoredMutation(
                mutaplasmidId = mutaplasmidId,
                mutatedTypeName = moduleType.defaultMutatedName(mutaplasmid),
                rolls = mutators.map { it.attrId to it.value },
            )
        }

        // Codes outside -1..2 fall back to ONLINE. For example, 5 gives ONLINE.
        val moduleState = when (state) {
            -1 -> Module.State.OFFLINE
            0 -> Module.State.ONLINE
            1 -> Module.State.ACTIVE
            2 -> Module.State.OVERLOADED
            else -> Module.State.ONLINE
        }
        // Charge ids of zero or below become null, which means no charge.
        val chargeId = chargeId.takeIf { it > 0 }

        return StoredFit.StoredModule(baseModuleTypeId, true, moduleState, chargeId, mutation, emptyList())
    }
}
