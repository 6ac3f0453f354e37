/*
 * Drives a FittingEngine end to end: each edit block runs in a ModificationScope through
 * modifyBlocking, builds or changes fits, and may return the created module or drone group for
 * later assertions. The figures are then read straight off the fit's computed properties
 * (defenses, capacitor, fitting, propulsion) and compared with values worked out by hand from the
 * data. The engine reads skills through a lambda over the mutable skillSet field, so a test that
 * reassigns it before creating a fit gets those levels. In SET_ITEM_LEGALITY mode, rule-breaking
 * modules stay fitted and carry a text reason instead of being rejected.
 */
package ixlavik.fitting

import eve.data.AttributeModifier.Operation
import eve.data.EveData
import eve.data.ModuleSlotType
import eve.data.SubsystemType
import eve.data.utils.valueByEnum
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.math.exp
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class FittingEngineTest {
    /**
     * Each test instance loads its own data and builds its own engine.
     */
    private val eveData = EveData.load()
    private var skillSet = SkillSet(emptyMap())
    /**
     * The supplier is read on demand, so the reassignment in the skills test takes effect for fits
     * created afterwards.
     */
    private val engine = FittingEngine(eveData, { skillSet }, FittingEngine.FittingRestrictionsEnforcementMode.SET_ITEM_LEGALITY)

    /**
     * Returns whatever the block returns, which is how tests get hold of fitted modules and drone
     * groups.
     */
    private fun <T> edit(block: FittingEngine.ModificationScope.() -> T) = engine.modifyBlocking(block)
    private fun module(name: String) = eveData.moduleType(name)
    /**
     * first throws if no drone type has exactly this name.
     */
    private fun drone(name: String) = eveData.droneTypes.first { it.name == name }
    private fun caracal() = edit { newFit(eveData.shipType("Caracal")) }

    @Test
    fun `a fit built through the edit scope has its figures from the data`() {
        val fit = caracal()
        edit {
            fitModule(fit, module("Medium Shield Extender II"), 0)
            fitModule(fit, module("Damage Control I"), 0)
        }
        // Caracal: shield 2000 + extender 1050; resonances are the attribute defaults times Damage Control I's.
        val shieldEhp = 3050 / ((1.0 + 0.8 + 0.6 + 0.5) * 0.925 / 4)
        // EHP divides HP by the mean resonance over the four damage types. Shield: 2.9 × 0.925 / 4
        // = 0.670625, so 3050 / 0.670625 ≈ 4548. Armor: 1100 / 0.63 ≈ 1746. Structure uses one
        // resonance for all types: 1500 / 0.469 ≈ 3198.
        val armorEhp = 1100 / ((0.5 + 0.65 + 0.75 + 0.9) * 0.9 / 4)
        val structureEhp = 1500 / (0.67 * 0.7)
        assertEquals(3050.0, fit.defenses.shield.hp.value, 1e-9)
        assertEquals(shieldEhp + armorEhp + structureEhp, fit.defenses.ehp, 1e-6)
        assertEquals(1300.0, fit.capacitor.capacity.value)
        // Peak recharge is 2.5 × capacity / recharge time: 2.5 × 1300 / 400 = 8.125 GJ/s.
        assertEquals(2.5 * 1300 / 400, fit.capacitor.peakRechargeRate, 1e-9)
        // Neither fitted module draws capacitor here, so the lowest level reached is the full
        // capacity.
        assertEquals(1.0, assertIs<CapacitorStability.Stable>(fit.capacitor.stability).minCapacityRelative)
        assertEquals(350.0, fit.fitting.cpu.total)
        // CPU and power used are the sums of the two modules' needs; the ship itself adds nothing.
        assertEquals(28.0 + 30, fit.fitting.cpu.used)
        assertEquals(24.0 + 1, fit.fitting.power.used)
    }

    @Test
    fun `modifier operations and the stacking penalty`() {
        val fit = caracal()
        val ship = fit.ship
        // Builds a fresh mass property with base 100 by hand, outside any edit. It adds one
        // modifier per value, each sourced from an agility property on sourceItem, so only the
        // operation, values, group and source vary.
        fun result(operation: Operation, vararg modifyingValues: Double, penaltyGroup: Int = 0, sourceItem: EveItem<*> = ship): Double {
            val target = AttributeProperty(ship, ship.attributes["mass"]).apply { baseValue = 100.0; invalidate() }
            for (value in modifyingValues) {
                val source = AttributeProperty(sourceItem, ship.attributes["agility"]).apply { baseValue = value; invalidate() }
                // The activator always reports active. Penalty group 0 is unpenalised, as the
                // comparison of the two 0.9/0.5/0.7 results shows.
                target.modifiers.add(PropertyModifier(operation, source, target, null, Activator { true }, penaltyGroup, null))
            }
            return target.computedValue
        }
        assertEquals(200.0, result(Operation.PRE_MULTIPLY, 2.0))
        assertEquals(200.0, result(Operation.POST_MULTIPLY, 2.0))
        assertEquals(102.0, result(Operation.ADD, 2.0))
        assertEquals(98.0, result(Operation.SUBTRACT, 2.0))
        // ADD_PERCENT adds 2% of 100, whereas MULTIPLY_PERCENT below scales by value / 100 (2 →
        // ×0.02, 150 → ×1.5).
        assertEquals(102.0, result(Operation.ADD_PERCENT, 2.0))
        assertEquals(2.0, result(Operation.MULTIPLY_PERCENT, 2.0))
        assertEquals(50.0, result(Operation.POST_DIVIDE, 2.0))
        assertEquals(2.0, result(Operation.SET, 2.0))
        // SET_MAX_ABS keeps 100 because its magnitude beats 2. COERCE_AT_LEAST/AT_MOST act as
        // max(100, 2) and min(100, 2). UNHANDLED leaves the base untouched.
        assertEquals(100.0, result(Operation.SET_MAX_ABS, 2.0))
        assertEquals(100.0, result(Operation.COERCE_AT_LEAST, 2.0))
        assertEquals(2.0, result(Operation.COERCE_AT_MOST, 2.0))
        assertEquals(100.0, result(Operation.UNHANDLED, 2.0))
        // Penalised: the strongest first at full strength, then exp(-(i/2.67)²).
        val penalty = { i: Int -> exp(-(i / 2.67) * (i / 2.67)) }
        // 0.5 applies in full. 0.7 becomes 1 − 0.3 × 0.869 ≈ 0.739, and 0.9 becomes 1 − 0.1 ×
        // 0.571 ≈ 0.943. Penalised that gives ≈ 34.9, against 31.5 unpenalised.
        assertEquals(100 * 0.5 * (1 - 0.3 * penalty(1)) * (1 - 0.1 * penalty(2)),
            result(Operation.POST_MULTIPLY, 0.9, 0.5, 0.7, penaltyGroup = 1), 1e-9)
        assertEquals(100 * 0.9 * 0.5 * 0.7, result(Operation.POST_MULTIPLY, 0.9, 0.5, 0.7), 1e-9)
        // Bonuses and penalties form separate chains.
        assertEquals(100 * 1.5 * 0.5, result(Operation.POST_MULTIPLY, 1.5, 0.5, penaltyGroup = 1), 1e-9)
        // 1.5 and 0.5 each lead their own chain, so neither is penalised. The percent form with
        // 150 and 50 gives the same 75.
        assertEquals(100 * 1.5 * 0.5, result(Operation.MULTIPLY_PERCENT, 150.0, 50.0, penaltyGroup = 1), 1e-9)
        // A group of two drones applies its percent twice
        val hornets = edit { addDroneGroup(fit, drone("Hornet EC-300"), 2) }
        // A two-drone source applies ×0.5 once per drone: 100 × 0.5 × 0.5 = 25.
        assertEquals(100 * 0.5 * 0.5, result(Operation.MULTIPLY_PERCENT, 50.0, sourceItem = hornets), 1e-9)
    }

    @Test
    fun `skills multiply their per-level bonus by the level`() {
        // Set before the fit is created. Level 4 adds 5% per level, so the shield total is scaled
        // by 1.2.
        skillSet = SkillSet(mapOf(eveData.skillTypes.first { it.name == "Shield Management" }.itemId to 4))
        val fit = caracal()
        edit { fitModule(fit, module("Medium Shield Extender II"), 0) }
        assertEquals((2000 + 1050) * 1.2, fit.defenses.shield.hp.value, 1e-9)
    }

    @Test
    fun `unpublished fits change side by side and compute what is read`() {
        // `shown` is edited through the ordinary published path as the reference for the other
        // two.
        val (first, second, shown) = List(3) { caracal() }
        val firstChanging = CountDownLatch(1)
        val secondChanged = CountDownLatch(1)
        var secondChangedMeanwhile = false
        val changingFirst = thread {
            engine.modifyUnpublished(first) {
                firstChanging.countDown()
                // `second` is edited while this block is still open. If that edit waited for this
                // one, the latch would time out after 10 s, record false and fail the assertion
                // below, instead of hanging.
                secondChangedMeanwhile = secondChanged.await(10, TimeUnit.SECONDS)
                fitModule(first, module("Damage Control I"), 0)
            }
        }
        firstChanging.await()
        engine.modifyUnpublished(second) { fitModule(second, module("Damage Control I"), 0) }
        secondChanged.countDown()
        changingFirst.join()
        edit { fitModule(shown, module("Damage Control I"), 0) }
        assertTrue(secondChangedMeanwhile)
        // Reading EHP on the unpublished fits computes it, and it must match the published fit
        // with the same module.
        assertEquals(shown.defenses.ehp, first.defenses.ehp)
        assertEquals(shown.defenses.ehp, second.defenses.ehp)
    }

    @Test
    fun `capacitor is stable or runs out`() {
        val fit = caracal()
        // A freshly fitted afterburner counts as active; the undo test shows the same from its
        // speed bonus.
        val afterburner = edit { fitModule(fit, module("1MN Afterburner I"), 0) }
        val stable = assertIs<CapacitorStability.Stable>(fit.capacitor.stability)
        // 0.3 GJ/s is regained where 32.5·(√c − c) = 0.3, at c ≈ 0.98 of the 1300 GJ.
        assertEquals(0.98, stable.minCapacityRelative, 0.005)
        // Two boosters need 20 GJ/s; the Caracal's peak recharge is 8.125 GJ/s.
        edit {
            setModuleState(afterburner, Module.State.OFFLINE)
            fitModule(fit, module("Small Shield Booster I"), 1)
            fitModule(fit, module("Small Shield Booster I"), 2)
        }
        val unstable = assertIs<CapacitorStability.Unstable>(fit.capacitor.stability)
        // Loose bounds: the fit must run dry, but only somewhere between one and ten minutes.
        assertTrue(unstable.timeUntilDepleted in 60.0..600.0, "${unstable.timeUntilDepleted}")
    }

    @Test
    fun `jam chance combines the jammers against the target's strongest sensor`() {
        val target = caracal()  // gravimetric 15
        val source = caracal()
        val (ecm, hornets) = edit {
            fitModule(source, module("Multispectral ECM I"), 0) to addDroneGroup(source, drone("Hornet EC-300"), 2)
        }
        // A single jammer: strength 2.4 against the strongest sensor, 15, gives 0.16.
        assertEquals(2.4 / 15, jamChance(target, modules = listOf(ecm)), 1e-9)
        // Chances combine as 1 − the product of misses: 1 − 0.84 × 0.92 × 0.92 ≈ 0.289, with each
        // of the two Hornets counted separately.
        assertEquals(1 - (1 - 2.4 / 15) * (1 - 1.2 / 15) * (1 - 1.2 / 15), jamChance(target, listOf(ecm), listOf(hornets)), 1e-9)
    }

    @Test
    fun `a drone group repairs once per drone`() {
        val target = caracal()
        val source = edit { newFit(eveData.shipType("Vexor")) }
        edit {
            addDroneGroup(source, drone("Light Armor Maintenance Bot I"), 5)
            addFriendlyEffect(target, source)
        }
        // Five bots each repair 20 HP per 5 s cycle, giving 20 HP/s in total.
        assertEquals(5 * 20.0 / 5, target.defenses.armor.hpRepairedRemotely, 1e-9)  // 20 HP per 5 s cycle each
        val bots = edit { addDroneEffect(target, drone("Light Armor Maintenance Bot I"), 3) }
        // The projected repair adds each drone's 20 HP: 5 from the friendly fit, 3 from the drone effect.
        val repaired = target.ship.prop("armorDamageAmount")
        // `repaired` is one property object that later edits update in place, so it is read again
        // after the resize instead of being fetched anew.
        assertEquals((5 + 3) * 20.0, repaired.value, 1e-9)
        edit { setDroneGroupSize(bots, 4) }
        assertEquals((5 + 4) * 20.0, repaired.value, 1e-9)
    }

    @Test
    fun `an illegal module is kept with its reason`() {
        val fit = caracal()
        val (cloak, extraSlot, legal) = edit {
            Triple(
                fitModule(fit, module("Covert Ops Cloaking Device II"), 0),
                fitModule(fit, module("Small Energy Neutralizer I"), 5),
                fitModule(fit, module("Small Energy Neutralizer I"), 1),
            )
        }
        assertEquals("Covert Ops Cloaking Device II can't be fitted to a Caracal", cloak.illegalFittingReason)
        assertEquals("Caracal has no high slot 6", extraSlot.illegalFittingReason)
        assertNull(legal.illegalFittingReason)
        // Illegal modules still occupy slots and are counted.
        assertEquals(3, fit.modules.all.size)
    }

    @Test
    fun `turrets, launchers and rigs past the ship's hardpoints and calibration are illegal`() {
        val tristan = edit { newFit(eveData.shipType("Tristan")) }  // 2 turret hardpoints
        val blasters = edit { List(3) { fitModule(tristan, module("Light Neutron Blaster I"), it) } }
        // Only the third blaster, at index 2, exceeds the two hardpoints.
        assertEquals(listOf(null, null, "Not enough turret hardpoints"), blasters.map { it.illegalFittingReason })
        val vexor = edit { newFit(eveData.shipType("Vexor")) }  // no launcher hardpoints, 400 calibration
        val launcher = edit { fitModule(vexor, module("Light Missile Launcher II"), 0) }
        assertEquals("Not enough launcher hardpoints", launcher.illegalFittingReason)
        val rigs = edit { listOf("I", "II", "II").mapIndexed { i, tech -> fitModule(vexor, module("Medium Trimark Armor Pump $tech"), i) } }
        // 100 + 150 + 150 uses exactly the 400 calibration.
        assertEquals(listOf(null, null, null), rigs.map { it.illegalFittingReason })  // 100 + 150 + 150
        edit {
            removeModule(vexor, ModuleSlotType.RIG, 0)
            // Replacing the 100-calibration rig with a 150 one makes 450. The reason is then
            // reported on the rig in the last slot, not the one just fitted at index 0.
            fitModule(vexor, module("Medium Trimark Armor Pump II"), 0)
        }
        assertEquals("Not enough calibration", rigs[2].illegalFittingReason)
    }

    @Test
    fun `a subsystem swap changes the slots and hardpoints`() {
        val tengu = eveData.shipType("Tengu")
        val subsystems = eveData.subsystemTypes(tengu)
        // single throws unless exactly one subsystem of that kind has the name ending.
        fun subsystem(kind: SubsystemType.Kind, name: String) = subsystems[kind].single { it.name.endsWith(name) }
        val fit = edit {
            // Every kind starts with the first subsystem listed for it.
            newFit(tengu, subsystems = valueByEnum { kind: SubsystemType.Kind -> subsystems[kind].first() })
        }
        val blaster = edit { fitModule(fit, module("Light Neutron Blaster I"), 0) }
        assertEquals("Not enough turret hardpoints", blaster.illegalFittingReason)
        assertEquals(4, fit.modules.slotCount(ModuleSlotType.MEDIUM))
        edit {
            setSubsystem(fit, subsystem(SubsystemType.Kind.OFFENSIVE, "Magnetic Infusion Basin"))
            setSubsystem(fit, subsystem(SubsystemType.Kind.DEFENSIVE, "Supplemental Screening"))
        }
        // The blaster object fitted earlier is re-evaluated after the swaps, so its reason clears
        // without refitting.
        assertNull(blaster.illegalFittingReason)
        assertEquals(5, fit.modules.slotCount(ModuleSlotType.MEDIUM))
    }

    @Test
    fun `undo is the inverse call`() {
        val fit = caracal()
        val cpuBefore = fit.fitting.cpu.used
        val speedBefore = fit.propulsion.baseMaxVelocity.value
        val afterburner = edit { fitModule(fit, module("1MN Afterburner I"), 0) }
        // The fitted, active afterburner scales base speed by 2.12; setting it only ONLINE removes
        // that bonus.
        assertEquals(speedBefore * 2.12, fit.propulsion.baseMaxVelocity.value, 1e-9)
        edit { setModuleState(afterburner, Module.State.ONLINE) }
        assertEquals(speedBefore, fit.propulsion.baseMaxVelocity.value)
        edit { removeModule(fit, ModuleSlotType.MEDIUM, 0) }
        // Removing by slot type and index restores the CPU use and leaves the slot empty.
        assertEquals(cpuBefore, fit.fitting.cpu.used)
        assertNull(fit.modules.inSlot(ModuleSlotType.MEDIUM, 0))
    }
}
