/*
 * Computes one defense layer's HP, effective HP and repair rates for an item; subclasses choose
 * only which repair rate counts for their layer. Every EHP value is a raw HP figure multiplied by
 * resistFactor. The module and effect suppliers are called again on every read, so results follow
 * the current fit.
 */
package ixlavik.fitting

import eve.data.Attribute
import eve.data.DamageType
import eve.data.utils.ValueByEnum

sealed class ItemDefense(
    val name: String,
    protected val item: EveItem<*>,
    private val hpAttribute: Attribute<Double>,
    resonancesAttributes: ValueByEnum<DamageType, Attribute<Double>>,
    private val localModules: () -> Iterable<Module>,
    private val friendlyEffects: () -> Iterable<RemoteEffect>,
) {
    val resonances = ItemResonances(item, resonancesAttributes)

    val hp get() = item.property(hpAttribute)

    /**
     * The amount of HP per second this module or drone repairs in this defense layer.
     */
    abstract val ModuleOrDrone<*>.hpRepairedPerSecondInLayer: Double?

    val ehp get() = hp.value.toEhp()

    /**
     * Recomputed from the layer's resonances on each read; nothing is cached.
     */
    val resistFactor: Double
        get() = resistFactor(resonances.all)

    fun Double.toEhp() = this * resistFactor
    @JvmName("hpToEhp") fun toEhp(hp: Double) = hp.toEhp()

    val hpRepairedLocally: Double
        get() = localModules().sumOf {
            // Projected modules repair other items, so they count only when summed on the
            // receiving side.
            if (it.type.isProjected) 0.0
            else it.hpRepairedPerSecondInLayer ?: 0.0
        }

    val hpRepairedRemotely: Double
        get() = friendlyEffects().sumOf {
            it.source.modules.active.sumOf { module ->
                if (module.type.isProjected) module.hpRepairedPerSecondInLayer ?: 0.0
                else 0.0
            } + it.source.drones.active.sumOf { droneGroup ->
                droneGroup.hpRepairedPerSecondInLayer?.let { reps -> reps * droneGroup.size } ?: 0.0
            }
        }

    val ehpRepairedLocally get() = hpRepairedLocally.toEhp()

    val ehpRepairedByRemoteEffects get() = hpRepairedRemotely.toEhp()
}
