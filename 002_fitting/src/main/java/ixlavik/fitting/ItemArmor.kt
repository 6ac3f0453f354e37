/*
 * Armor layer of an item's defenses, which ties ItemDefense to the armor HP and armor resonance
 * attributes.
 */
package ixlavik.fitting

import eve.data.Attributes

class ItemArmor(
    item: EveItem<*>,
    attributes: Attributes,
    localModules: () -> Iterable<Module>,
    friendlyEffects: () -> Iterable<RemoteEffect>,
) : ItemDefense(
    name = "Armor",
    item = item,
    hpAttribute = attributes.armorHp,
    resonancesAttributes = attributes.armorResonance,
    localModules = localModules,
    friendlyEffects = friendlyEffects
) {
    /**
     * Modules or drones without armor repair give null, and ItemDefense counts that as zero.
     */
    override val ModuleOrDrone<*>.hpRepairedPerSecondInLayer: Double?
        get() = armorHpRepairedPerSecond
}
