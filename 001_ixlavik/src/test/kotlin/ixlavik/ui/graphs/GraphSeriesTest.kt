/*
 * Checks the range curves that the graphs draw for energy neutralization, ECM and webification on
 * a Vexor. Each test edits the fit through the shared engine, reads attributes back from the
 * fitted modules and compares them with series values at chosen distances. The expected numbers
 * therefore follow the fitted data rather than constants wherever they can.
 */
package ixlavik.ui.graphs

import eve.data.EveData
import eve.data.SensorType
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.SkillSet
import ixlavik.fitting.stackingPenaltyFactor
import kotlin.math.pow
import kotlin.test.Test
import kotlin.test.assertEquals

class GraphSeriesTest {
    private val eveData = EveData.load()
    private val engine = FittingEngine(eveData, { SkillSet(emptyMap()) })

    /**
     * Runs one blocking engine modification and returns its result, so each edit is applied before
     * the next line reads the fit.
     */
    private fun <T> edit(block: FittingEngine.ModificationScope.() -> T) = engine.modifyBlocking(block)
    private fun vexor() = edit { newFit(eveData.shipType("Vexor")) }

    @Test
    fun `energy neutralization is full within optimal, halves at optimal plus falloff, and drones count within control range`() {
        val fit = vexor()
        val neutralizer = edit { fitModule(fit, eveData.moduleType("Small Energy Neutralizer I"), 0) }
        val drones = edit { addDroneGroup(fit, eveData.droneTypes.first { it.name == "Acolyte EV-300" }, 2) }
        // Amount per cycle scaled to seconds; the amount is multiplied by 1000 before dividing by
        // the activation duration, so that duration is in milliseconds.
        val perSecond = neutralizer.energyNeutralized!!.value * 1000 / neutralizer.activationDuration.value
        val optimal = neutralizer.optimalRange!!.value
        val falloff = neutralizer.falloffRange!!.value

        val modulesOnly = energyNeutralizationSeries(fit, includeDrones = false, includeNosferatus = true)
        assertEquals(2.5, perSecond, 1e-9)
        assertEquals(perSecond, modulesOnly.valueAt(0.0), 1e-9)
        assertEquals(perSecond, modulesOnly.valueAt(optimal), 1e-9)
        // At optimal plus falloff the series is half the full rate.
        assertEquals(perSecond / 2, modulesOnly.valueAt(optimal + falloff), 1e-9)
        // The series is expected to reach out to optimal plus 2.5 falloffs.
        assertEquals(optimal + 2.5 * falloff, modulesOnly.reach)

        val withDrones = energyNeutralizationSeries(fit, includeDrones = true, includeNosferatus = true)
        val controlRange = fit.character.droneControlDistance.value
        assertEquals(perSecond + drones.energyNeutralizedPerSecond!!, withDrones.valueAt(0.0), 1e-9)
        // Past the drone control range the drones add nothing, so both series agree there.
        assertEquals(modulesOnly.valueAt(controlRange + 1), withDrones.valueAt(controlRange + 1), 1e-9)
    }

    @Test
    fun `jammers combine as independent chances and webs are stacking penalized`() {
        val fit = vexor()
        edit {
            fitModule(fit, eveData.moduleType("Multispectral ECM I"), 0)
            fitModule(fit, eveData.moduleType("Multispectral ECM I"), 1)
            fitModule(fit, eveData.moduleType("Stasis Webifier II"), 2)
            fitModule(fit, eveData.moduleType("Stasis Webifier II"), 3)
        }
        val jamChance = ecmSeries(fit, includeDrones = false, SensorType.LADAR, sensorStrength = 20.0, chanceToJam = true)
        // Each jammer alone jams with 2.4/20 = 0.12; both miss with 0.88² = 0.7744, so the
        // expected chance is 0.2256.
        assertEquals(1 - (1 - 2.4 / 20).pow(2), jamChance.valueAt(0.0), 1e-9)
        val strength = ecmSeries(fit, includeDrones = false, SensorType.LADAR, sensorStrength = 20.0, chanceToJam = false)
        // The two jammers' combined 4.8 strength is expected to be halved at this distance.
        assertEquals(4.8 / 2, strength.valueAt(24_000.0 + 12_000.0), 1e-9)

        val speedFactor = webificationSeries(fit, includeWebDrones = false)
        // The first web multiplies speed by 0.4; the second one's 0.6 reduction is scaled by the
        // stacking penalty for position 1.
        assertEquals(0.4 * (1 - 0.6 * stackingPenaltyFactor(1)), speedFactor.valueAt(10_000.0), 1e-9)
        // Stasis Webifier II has no falloff
        assertEquals(1.0, speedFactor.valueAt(10_001.0))
    }
}
