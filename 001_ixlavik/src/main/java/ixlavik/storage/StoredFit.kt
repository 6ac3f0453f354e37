package ixlavik.storage

import eve.data.ModuleSlotType
import ixlavik.fitting.Module
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

/**
 * A fit as kept in fits.dat and produced by the import formats; other fits are referenced by id.
 */
@Serializable
data class StoredFit(
    val id: Int = 0,
    val name: String,
    val tags: List<String> = emptyList(),
    val shipTypeId: Int,
    val modules: Map<ModuleSlotType, List<StoredModule?>> = emptyMap(),
    val subsystemTypeIds: List<Int> = emptyList(),
    val tacticalModeTypeId: Int? = null,
    val drones: List<StoredDroneGroup> = emptyList(),
    val implants: List<StoredEnabledItem> = emptyList(),
    val boosters: List<StoredEnabledItem> = emptyList(),
    val cargo: List<StoredCargoItem> = emptyList(),
    val environmentTypeIds: List<Int> = emptyList(),
    val commandEffects: List<StoredRemoteFitEffect> = emptyList(),
    val friendlyEffects: List<StoredRemoteFitEffect> = emptyList(),
    val hostileEffects: List<StoredRemoteFitEffect> = emptyList(),
    val remoteModules: List<StoredModule> = emptyList(),
    val remoteDrones: List<StoredDroneGroup> = emptyList(),
) {
    /**
     * [state] and [enabled] are stored separately. [chargeId] and [mutation] are null when the
     * module has none.
     */
    @Serializable
    data class StoredModule(
        val typeId: Int,
        val enabled: Boolean,
        val state: Module.State,
        val chargeId: Int?,
        val mutation: StoredMutation?,
        @Serializable(with = ModuleExtraAttributesSerializer::class)
        val extraAttributes: List<ExtraAttribute<Module>>,
    )

    /**
     * Rolls are (attribute id, mutated value) pairs.
     */
    @Serializable
    data class StoredMutation(val mutaplasmidId: Int, val mutatedTypeName: String, val rolls: List<Pair<Int, Double>>)

    /**
     * [size] is the number of drones in the group. Entries without "mutation" load as null.
     */
    @Serializable
    data class StoredDroneGroup(val typeId: Int, val size: Int, val active: Boolean, val mutation: StoredMutation? = null)

    /**
     * Items default to enabled when the key is absent.
     */
    @Serializable
    data class StoredEnabledItem(val typeId: Int, val enabled: Boolean = true)

    /**
     * [amount] is the number of units of the type in cargo.
     */
    @Serializable
    data class StoredCargoItem(val typeId: Int, val amount: Int)

    /**
     * [sourceFitId] is the id of another stored fit. [FittingRepository.delete] drops entries
     * whose source is deleted.
     */
    @Serializable
    data class StoredRemoteFitEffect(val sourceFitId: Int, val enabled: Boolean = true)
}

/**
 * A value the user sets on a fit item that EVE data doesn't have.
 */
sealed interface ExtraAttribute<T>

/**
 * Spool-up cycles of a module; null cycles means as many as the module allows.
 */
@Serializable
data class SpoolupCyclesExtraAttribute(val cycles: Double?) : ExtraAttribute<Module> {
    /**
     * [MAX] means "as many cycles as the module allows".
     */
    companion object {
        val MAX = SpoolupCyclesExtraAttribute(null)
    }
}

// SpoolupCyclesExtraAttribute is the only module extra attribute, so the list is stored as a list of it
@Suppress("UNCHECKED_CAST")
internal object ModuleExtraAttributesSerializer : KSerializer<List<ExtraAttribute<Module>>>
    by (ListSerializer(SpoolupCyclesExtraAttribute.serializer()) as KSerializer<List<ExtraAttribute<Module>>>)
