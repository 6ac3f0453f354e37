/*
 * Groups an item's shield, armor and structure layers, all built from the same item, attributes
 * and suppliers, and sums their HP, EHP and repair rates.
 */
package ixlavik.fitting

import eve.data.Attributes

class ItemDefenses(
    item: EveItem<*>,
    attributes: Attributes,
    localModules: () -> Iterable<Module>,
    friendlyEffects: () -> Iterable<RemoteEffect>,
) {
    val shield = ItemShield(item, attributes, localModules, friendlyEffects)
    val armor = ItemArmor(item, attributes, localModules, friendlyEffects)
    val structure = ItemStructure(item, attributes, localModules, friendlyEffects)

    val hp get() = shield.hp.value + armor.hp.value + structure.hp.value
    /**
     * Each layer applies its own resist factor, so EHP is summed per layer rather than derived
     * from the total HP.
     */
    val ehp get() = shield.ehp + armor.ehp + structure.ehp
    val ehpRepairedLocally get() = shield.ehpRepairedLocally + armor.ehpRepairedLocally + structure.ehpRepairedLocally
    val ehpRepairedByRemoteEffects get() = shield.ehpRepairedByRemoteEffects + armor.ehpRepairedByRemoteEffects + structure.ehpRepairedByRemoteEffects
}
