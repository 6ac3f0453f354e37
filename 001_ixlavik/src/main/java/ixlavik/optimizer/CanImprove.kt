/*
 * Decides whether a module type can improve a ship's resists, effective HP or fitting resources.
 * Each public check builds a set of ship attributes and passes it to improvesShip. That function
 * then looks through the modifiers of the module's non-projected effects for one that targets the
 * ship, hits one of those attributes and moves it in its good direction.
 */
package ixlavik.optimizer

import eve.data.Attribute
import eve.data.AttributeModifier.Domain
import eve.data.Effect
import eve.data.EveData
import eve.data.ModuleType

// Whether one of the module's own (not projected) effects moves one of the ship's attributes in its good direction
private fun improvesShip(moduleType: ModuleType, attributes: Collection<Attribute<*>>): Boolean =
    moduleType.effects.filter { it.category != Effect.Category.PROJECTED }.flatMap { it.modifiers }.any { modifier ->
        (modifier.domain == Domain.SHIP) && (modifier.modifiedAttribute in attributes) &&
            (modifier.movesInGoodDirection(moduleType) == true)
    }

/**
 * The resonance attributes of every kind for one layer. The EHP checks add that layer's HP
 * attribute to this set.
 */
private fun shieldResists(eveData: EveData) = eveData.attributes.shieldResonance.values
private fun armorResists(eveData: EveData) = eveData.attributes.armorResonance.values
private fun structureResists(eveData: EveData) = eveData.attributes.structureResonance.values

fun canImproveShieldResists(eveData: EveData, moduleType: ModuleType) =
    improvesShip(moduleType, shieldResists(eveData))

fun canImproveArmorResists(eveData: EveData, moduleType: ModuleType) =
    improvesShip(moduleType, armorResists(eveData))

fun canImproveShieldEhp(eveData: EveData, moduleType: ModuleType) =
    improvesShip(moduleType, shieldResists(eveData) + eveData.attributes.shieldHp)

fun canImproveArmorEhp(eveData: EveData, moduleType: ModuleType) =
    improvesShip(moduleType, armorResists(eveData) + eveData.attributes.armorHp)

/**
 * Structure has no check of its own, so its resists and HP are tested only here. The || stops at
 * the first layer that matches.
 */
fun canImproveEhp(eveData: EveData, moduleType: ModuleType) =
    canImproveShieldEhp(eveData, moduleType) || canImproveArmorEhp(eveData, moduleType) ||
        improvesShip(moduleType, structureResists(eveData) + eveData.attributes.structureHp)

/**
 * CPU, powergrid and calibration enablers.
 */
fun canImproveFitting(eveData: EveData, moduleType: ModuleType) = with(eveData.attributes) {
    improvesShip(moduleType, listOf(cpuOutput, powerOutput, get("upgradeCapacity")))
}
