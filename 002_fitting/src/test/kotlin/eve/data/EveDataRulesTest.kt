/*
 * Checks the rules the program derives from item data. These include the group-based predicates
 * for modules, drones, environments and ships, and the implant and booster families recognised by
 * name. The test also covers the ordering comparators, rig-size and charge compatibility, and the
 * offensive or assistive direction of remote effects. Finally, mutating a module or drone must
 * create a new type within the mutaplasmid's ranges and leave the base type untouched. Items are
 * found by exact name in the shared eveData.
 */
package eve.data

import eve.data.ordering.AGENCY_BOOSTER_COMPARATOR
import eve.data.ordering.CLASSIC_BOOSTER_COMPARATOR
import eve.data.ordering.IMPLANT_NUMBERS_COMPARATOR
import eve.data.ordering.LEARNING_IMPLANTS_COMPARATOR
import eve.data.ordering.SAME_SLOT_PIRATE_IMPLANTS_COMPARATOR
import eve.data.ordering.SAME_TYPE_PIRATE_IMPLANTS_COMPARATOR
import eve.data.typeid.*
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class EveDataRulesTest {
    private fun module(name: String) = eveData.moduleType(name)
    /**
     * Because single is used, a lookup fails if no type, or more than one type, has that name.
     */
    private fun <T : EveItemType> named(types: Collection<T>, name: String) = types.single { it.name == name }
    private fun implant(name: String) = named(eveData.implantTypes, name)
    private fun booster(name: String) = named(eveData.boosterTypes, name)

    @Test
    fun `module predicates decide from group and meta group`() {
        assertTrue(eveData.isCommandBurst(module("Shield Command Burst I")))
        // Some predicates are called both as extensions on eveData and as plain functions that
        // take eveData, so both call forms are exercised.
        assertFalse(isCommandBurst(eveData, module("Damage Control I")))
        assertTrue(isReactiveArmorHardener(eveData, module("Reactive Armor Hardener")))
        assertTrue(eveData.isShieldBoosterInclAncillary(module("Medium Ancillary Shield Booster")))
        assertTrue(eveData.isArmorRepairerInclAncillary(module("Small Armor Repairer I")))
        assertTrue(eveData.isRemoteArmorRepairerInclAncillaryAndMutadaptive(module("Small Remote Armor Repairer I")))
        assertTrue(isTech1Item(eveData, module("Damage Control I")))
        assertFalse(isTech1Item(eveData, module("Damage Control II")))
        assertTrue(isTech2Item(eveData, module("Damage Control II")))
        val navy = eveData.chargeType("Caldari Navy Antimatter Charge S")
        val pirate = eveData.chargeType("Guristas Antimatter Charge S")
        // Each faction charge must fall into exactly one of the two classes, navy or low-tier
        // pirate.
        assertTrue(eveData.isEmpireNavyFactionItem(navy) && !eveData.isLowTierPirateFactionItem(navy))
        assertTrue(eveData.isLowTierPirateFactionItem(pirate) && !isEmpireNavyFactionItem(eveData, pirate))
    }

    @Test
    fun `drone, environment and ship predicates`() {
        assertTrue(isCombatDrone(eveData, named(eveData.droneTypes, "Hobgoblin I")))
        assertFalse(isCombatDrone(eveData, named(eveData.droneTypes, "Mining Drone I")))
        assertTrue(isMiningDrone(eveData, named(eveData.droneTypes, "Mining Drone I")))
        val environments = eveData.environmentTypes
        assertTrue(isWormhole(eveData, named(environments, "Pulsar Effect Beacon Class 1")))
        assertTrue(isMetaliminalStorm(eveData, named(environments, "Strong Metaliminal Electrical Storm")))
        assertTrue(isAbyssalStorm(eveData, named(environments, "Dark Matter Field Tier 1")))
        assertFalse(isAbyssalStorm(eveData, named(environments, "Pulsar Effect Beacon Class 1")))
        assertTrue(eveData.shipType("Tengu").isTengu() && !eveData.shipType("Tengu").isLoki())
    }

    @Test
    fun `implant and booster families come from their names`() {
        assertTrue(eveData.isRepairSystemsImplant(implant("Inherent Implants 'Noble' Repair Systems RS-603")))
        assertTrue(eveData.isNavigationImplant(implant("Eifyr and Co. 'Rogue' Navigation NN-603")))
        assertTrue(eveData.isMotionPredictionTurretImplant(implant("Eifyr and Co. 'Gunslinger' Motion Prediction MR-703")))
        assertFalse(eveData.isRemoteArmorRepairSystemsImplant(implant("Inherent Implants 'Noble' Repair Systems RS-603")))
        assertFalse(eveData.isDroneNavigationImplant(implant("Eifyr and Co. 'Rogue' Navigation NN-603")))
        assertTrue(booster("Synth Blue Pill Booster").isBluePill)
        assertTrue(booster("Standard X-Instinct Booster").isXInstinct)
        assertTrue(booster("Agency 'Hardshell' TB3 Dose I").isAgencyHardshell)
        assertFalse(booster("Standard Crash Booster").isDrop)
    }

    @Test
    fun `comparators order each family and leave other items to the next one`() {
        // The pirate set is found by name, and its grade is checked before its members are sorted.
        val crystal = eveData.implantTypes.pirateSets.single { it.name == "Low-grade Crystal" }
        assertEquals(PirateImplantSet.Grade.LOW, crystal.grade)
        assertEquals(listOf("Low-grade Crystal Alpha", "Low-grade Crystal Beta"),
            crystal.implantTypes.sortedWith(SAME_TYPE_PIRATE_IMPLANTS_COMPARATOR).map { it.name })
        val implants = listOf(
            "Ocular Filter - Standard", "Zainou 'Gnome' Shield Management SM-703", "Ocular Filter - Basic",
            "Inherent Implants 'Noble' Repair Systems RS-603", "Low-grade Crystal Beta", "Low-grade Crystal Alpha",
        ).map(::implant)
        // With then, each later comparator only breaks ties left by the earlier ones. The expected
        // list puts the pirate pair first, then the two filters, then the two numbered implants.
        val sorted = implants.sortedWith(IMPLANT_NUMBERS_COMPARATOR then LEARNING_IMPLANTS_COMPARATOR
            then SAME_SLOT_PIRATE_IMPLANTS_COMPARATOR then SAME_TYPE_PIRATE_IMPLANTS_COMPARATOR)
        assertEquals(listOf("Low-grade Crystal Alpha", "Low-grade Crystal Beta", "Ocular Filter - Basic", "Ocular Filter - Standard",
            "Inherent Implants 'Noble' Repair Systems RS-603", "Zainou 'Gnome' Shield Management SM-703"), sorted.map { it.name })
        val boosters = listOf("Standard Blue Pill Booster", "Agency 'Hardshell' TB3 Dose I", "Synth Blue Pill Booster").map(::booster)
        // The agency booster comes first, then the synth pill before the standard one.
        assertEquals(listOf("Agency 'Hardshell' TB3 Dose I", "Synth Blue Pill Booster", "Standard Blue Pill Booster"),
            boosters.sortedWith(CLASSIC_BOOSTER_COMPARATOR then AGENCY_BOOSTER_COMPARATOR).map { it.name })
    }

    @Test
    fun `fitting rules - rig size, charges and remote effect direction`() {
        val caracal = eveData.shipType("Caracal")
        // Rig size must match the ship, so the medium rig fits and the small one is refused.
        assertTrue(caracal.canFit(module("Medium Core Defense Field Extender I")))
        assertFalse(caracal.canFit(module("Small Core Defense Field Extender I")))
        // A module that is not a rig has no rig size.
        assertNull(module("Damage Control I").rigSize)
        val blaster = module("Light Neutron Blaster I")
        // The charges are compared as a set, so their order does not matter.
        assertEquals(setOf("Antimatter Charge S", "Caldari Navy Antimatter Charge S", "Guristas Antimatter Charge S"),
            eveData.chargesForModule(blaster).map { it.name }.toSet())
        assertTrue(eveData.isOffensive(module("Stasis Webifier II")))
        assertTrue(eveData.isOffensive(module("Target Painter I")))
        assertFalse(eveData.isAssistive(module("Stasis Webifier II")))
        assertTrue(eveData.isAssistive(module("Small Remote Shield Booster I")))
        // A module that affects only its own ship is neither offensive nor assistive.
        assertFalse(eveData.isOffensive(module("Damage Control I")) || eveData.isAssistive(module("Damage Control I")))
    }

    @Test
    fun `mutation keeps the base type and stays within the mutaplasmid's ranges`() {
        val web = module("Stasis Webifier II")
        val gravid = eveData.mutaplasmid(47701)
        val speedFactor = eveData.attributes["speedFactor"]
        val base = web.attributeValues.getDoubleValue(speedFactor)
        // The range is built from the base value, and the test expects it to span base * 0.9 to
        // base * 1.1. minOf and maxOf keep this true for negative bases: a base of -60 gives -66
        // to -54.
        val range = gravid.attributeMutations.getValue(speedFactor.id).attributeValueRange(base)
        assertEquals(minOf(base * 0.9, base * 1.1), range.start, 1e-9)
        assertEquals(maxOf(base * 0.9, base * 1.1), range.endInclusive, 1e-9)
        // The mutated type sets speedFactor to the upper end of the range.
        val mutated = web.mutated(eveData, gravid, "Gravid Stasis Webifier II", mapOf(speedFactor to range.endInclusive))
        assertEquals(range.endInclusive, mutated.attributeValues.getDoubleValue(speedFactor))
        // The original type keeps its value, so mutation creates a new type instead of changing
        // the base one.
        assertEquals(base, web.attributeValues.getDoubleValue(speedFactor))
        assertEquals(web, assertNotNull(mutated.mutation).baseType)
        assertNull(web.mutation)
        val hobgoblin = named(eveData.droneTypes, "Hobgoblin II")
        // With an empty override map, the mutated drone keeps its base values, such as bandwidth,
        // and records the type it came from.
        val mutatedDrone = hobgoblin.mutated(eveData, eveData.mutaplasmid(60460), "Exigent Firepower Hobgoblin II", emptyMap())
        assertEquals(hobgoblin.bandwidthUsed, mutatedDrone.bandwidthUsed)
        assertEquals(hobgoblin, mutatedDrone.mutation?.baseType)
    }
}
