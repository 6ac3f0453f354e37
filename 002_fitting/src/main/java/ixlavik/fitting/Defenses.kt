/*
 * Defines two defense layers and a helper that exposes an item's resonance per damage type. Shield
 * and structure each hand their HP and resonance attributes to ItemDefense, and each picks which
 * module or drone repair rate counts for its own layer.
 */
package ixlavik.fitting

import eve.data.Attribute
import eve.data.Attributes
import eve.data.DamageType
import eve.data.utils.ValueByEnum

class ItemResonances(private val item: EveItem<*>, private val attributes: ValueByEnum<DamageType, Attribute<Double>>) {
    /**
     * Resolves the damage type to that type's resonance attribute, then returns the item's
     * property for it.
     */
    operator fun get(damageType: DamageType): AttributeProperty<Double> = item.property(attributes[damageType])

    /**
     * Returns one property per damage type, in DamageType.entries order.
     */
    val all: List<AttributeProperty<Double>> get() = DamageType.entries.map(::get)
}

class ItemShield(
    item: EveItem<*>,
    attributes: Attributes,
    localModules: () -> Iterable<Module>,
    friendlyEffects: () -> Iterable<RemoteEffect>,
) : ItemDefense("Shield", item, attributes.shieldHp, attributes.shieldResonance, localModules, friendlyEffects) {
    val rechargeTime get() = item.prop("shieldRechargeRate")

    override val ModuleOrDrone<*>.hpRepairedPerSecondInLayer: Double?
        get() = shieldHpBoostedPerSecond
}

class ItemStructure(
    item: EveItem<*>,
    attributes: Attributes,
    localModules: () -> Iterable<Module>,
    friendlyEffects: () -> Iterable<RemoteEffect>,
) : ItemDefense("Structure", item, attributes.structureHp, attributes.structureResonance, localModules, friendlyEffects) {
    override val ModuleOrDrone<*>.hpRepairedPerSecondInLayer: Double?
        get() = structureHpRepairedPerSecond
}
