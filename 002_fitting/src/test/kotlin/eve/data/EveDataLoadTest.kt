/*
 * Checks that the item data answers the lookups the program relies on. Lookups by name and by id
 * agree, unknown keys throw, and the OrNull forms return null instead. Every ship name in a
 * tournament source file must resolve. The subsystem and tactical-mode tables are checked for
 * completeness per kind. All tests share one eveData instance, which is loaded on first use.
 */
package eve.data

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * The data loads lazily and at most once per run, and EveDataRulesTest in this package reuses the
 * same instance.
 */
val eveData by lazy { EveData.load() }

class EveDataLoadTest {
    @Test
    fun `warmup items resolve through the lookups the program uses`() {
        val caracal = eveData.shipType("Caracal")
        // Resolving by name and then by that item's id must return the same type.
        assertEquals(caracal, eveData.shipType(caracal.itemId))
        assertEquals(ModuleSlotType.HIGH, eveData.moduleType("Small Energy Neutralizer I").slotType)
        assertEquals(ModuleSlotType.MEDIUM, eveData.moduleType("Small Capacitor Booster I").slotType)
        assertEquals(ModuleSlotType.LOW, eveData.moduleType("Damage Control I").slotType)
        val capBooster = eveData.chargeType("Cap Booster 100")
        assertTrue(capBooster in eveData.chargesForModule(eveData.moduleType("Small Capacitor Booster I")))
    }

    @Test
    fun `unknown keys throw and OrNull lookups return null`() {
        assertFailsWith<NoSuchElementException> { eveData.shipType("No Such Ship") }
        assertFailsWith<NoSuchElementException> { eveData.moduleType("No Such Module") }
        assertFailsWith<NoSuchElementException> { eveData.attributes["noSuchAttribute"] }
        assertNull(eveData.shipTypeOrNull("No Such Ship"))
        // An id from one table does not resolve in another: a ship's id gives no module.
        assertNull(eveData.moduleTypeOrNull(eveData.shipType("Caracal").itemId))
        assertEquals("Max Velocity", eveData.attributes["maxVelocity"].displayName)
    }

    @Test
    fun `every Alliance Tournament XXI ship resolves`() {
        // The path is relative to the working directory, so this test only passes when run from
        // the folder that contains that source file.
        val source = java.io.File("001_ixlavik/src/main/java/ixlavik/tournaments/impl/AllianceTournamentXXI.kt")
        // The pattern captures a quoted name followed by "to" and a number, so `"Caracal" to 10`
        // yields Caracal.
        val names = Regex("\"([^\"]+)\" to \\d+").findAll(source.readText()).map { it.groupValues[1] }.toList()
        // Without this check, a pattern that matched nothing would leave forEach with no work and
        // the test would pass.
        assertTrue(names.size > 250)
        names.forEach { eveData.shipType(it) }
    }

    @Test
    fun `T3 cruisers have every subsystem kind, and the initial subsystems exist`() {
        for (race in listOf("Tengu", "Loki", "Legion", "Proteus")) {
            val ship = eveData.shipType(race)
            assertTrue(ship.usesSubsystems)
            val byKind = eveData.subsystemTypes(ship)
            // Each kind's list may hold only subsystems of that kind that belong to this ship.
            SubsystemType.Kind.entries.forEach { kind -> assertTrue(byKind[kind].all { it.kind == kind && it.shipId == ship.itemId }) }
        }
        val initial = listOf(
            "Tengu Core - Augmented Graviton Reactor", "Tengu Defensive - Amplification Node",
            "Tengu Offensive - Accelerated Ejection Bay", "Tengu Propulsion - Fuel Catalyst",
            "Loki Core - Immobility Drivers", "Loki Defensive - Adaptive Defense Node",
            "Loki Offensive - Launcher Efficiency Configuration", "Loki Propulsion - Wake Limiter",
            "Legion Core - Augmented Antimatter Reactor", "Legion Defensive - Nanobot Injector",
            "Legion Offensive - Liquid Crystal Magnifiers", "Legion Propulsion - Wake Limiter",
            "Proteus Core - Friction Extension Processor", "Proteus Defensive - Nanobot Injector",
            "Proteus Offensive - Hybrid Encoding Platform", "Proteus Propulsion - Hyperspatial Optimization",
        )
        val subsystemNames = eveData.subsystemTypeByShipType.values.flatMap { it.values.flatten() }.map { it.name }
        // Subtracting the known names leaves the initial subsystems that were not found, so an
        // empty list means every one exists.
        assertEquals(emptyList(), initial - subsystemNames.toSet())
        // A ship without subsystems throws instead of returning an empty table.
        assertFailsWith<NoSuchElementException> { eveData.subsystemTypes(eveData.shipType("Caracal")) }
    }

    @Test
    fun `a tactical destroyer has one mode of each kind`() {
        // Only the first ship in the map is checked, and its modes must come back in the order of
        // the Kind entries.
        val (ship, modes) = eveData.tacticalModeTypesByShipType.entries.first()
        assertEquals(TacticalModeType.Kind.entries, eveData.tacticalModeTypes(ship).values.map { it.kind })
        assertTrue(modes.values.all { it.name.startsWith(ship.name) })
    }
}
