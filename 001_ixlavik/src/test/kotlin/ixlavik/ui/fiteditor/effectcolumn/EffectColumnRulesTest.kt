/*
 * Checks two formatting helpers of the effect column: cumulativeMagnitude, which folds a list of
 * applied attribute effects into one number, and fractionText, which renders a fraction as a
 * signed percentage. The first test builds a Caracal and an Incursus in one engine modification
 * and reads the applied effects back from their armor HP and blaster damage multiplier. The second
 * test feeds literal fractions.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.EveData
import eve.data.ModuleSlotType
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.SkillSet
import kotlin.test.Test
import kotlin.test.assertEquals

class EffectColumnRulesTest {
    private val eveData = EveData.load()
    private val engine = FittingEngine(eveData, { SkillSet(emptyMap()) })

    @Test
    fun `cumulative magnitude compounds percentages from a relative first magnitude and scales a factor from an absolute one`() {
        val (caracal, incursus) = engine.modifyBlocking {
            val caracal = newFit(eveData.shipType("Caracal"))
            fitImplant(caracal, eveData.implantTypes.first { it.name == "Inherent Implants 'Noble' Hull Upgrades HG-1003" })
            fitModule(caracal, eveData.moduleType("Medium Trimark Armor Pump I"), 0)
            val incursus = newFit(eveData.shipType("Incursus"))
            fitModule(incursus, eveData.moduleType("Light Neutron Blaster II"), 0)
            fitModule(incursus, eveData.moduleType("Magnetic Field Stabilizer II"), 0)
            fitImplant(incursus, eveData.implantTypes.first { it.name == "Zainou 'Deadeye' Small Hybrid Turret SH-603" })
            caracal to incursus
        }
        // Armor HP: +3% (implant) and +15% (rig), both ADD_PERCENT
        val armorEffects = caracal.defenses.armor.hp.appliedEffects
        assertEquals(2, armorEffects.size)
        // With a relative first magnitude the percentages compound: 1.03 × 1.15 = 1.1845, so the
        // expected result is 18.45 (percent).
        assertEquals((1.03 * 1.15 - 1) * 100, cumulativeMagnitude(armorEffects, firstMagnitudeIsRelative = true)!!, 1e-9)

        // Blaster damage multiplier: x1.1 (stabilizer, POST_MULTIPLY) is applied before +3% (implant, ADD_PERCENT)
        val blaster = incursus.modules.all.single { it.slotType == ModuleSlotType.HIGH }
        val damageEffects = blaster.damageMultiplier!!.appliedEffects
        // With an absolute first magnitude the factors multiply as plain numbers: 1.1 × 1.03 =
        // 1.133.
        assertEquals(1.1 * 1.03, cumulativeMagnitude(damageEffects, firstMagnitudeIsRelative = false)!!, 1e-9)
        // The same 1.133 factor is expected to show in a cell as +13.3%, with one decimal place.
        assertEquals("+13.3% turret damage", with(damageEffects) { "${magnitudeText(isCellDisplay = true)} turret damage" })

        // An empty effect list gives null rather than zero.
        assertEquals(null, cumulativeMagnitude(emptyList(), firstMagnitudeIsRelative = true))
    }

    @Test
    fun `fraction text is a signed percentage, with less precision in cells`() {
        assertEquals("+5%", 0.05.fractionText(isCellDisplay = true))
        // -0.0326 is -3.26%; a cell keeps one decimal (-3.3%), while the full display keeps two.
        assertEquals("-3.3%", (-0.0326).fractionText(isCellDisplay = true))
        assertEquals("-3.26%", (-0.0326).fractionText(isCellDisplay = false))
        // 0.01% rounds to zero in a cell and then carries no sign.
        assertEquals("0%", 0.0001.fractionText(isCellDisplay = true))
    }
}
