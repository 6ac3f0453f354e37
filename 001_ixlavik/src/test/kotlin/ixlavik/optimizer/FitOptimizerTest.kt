/*
 * Tests the fit optimizer and the configuration around it. The first test fits a Damage Control to
 * a Caracal through the shared context, lets simulated annealing change four slots toward more
 * total EHP, applies the best result and checks that it is legal and better. The others reduce a
 * price limit by the cost of the parts that cannot change, compare the Tech1 and Tech2 module
 * choices, and click a goal's balance slider twice.
 */
package ixlavik.optimizer

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import eve.data.EveData
import eve.data.ModuleSlotType
import eve.data.slotAtIndex
import eve.data.utils.valueByEnum
import ixlavik.EveItemPrices
import ixlavik.IxlavikContext
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.SkillSet
import ixlavik.fitting.SkillSetProvider
import ixlavik.initializeTestContext
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking

class FitOptimizerTest {
    private val eveData = EveData.load()
    private val caracal = eveData.shipType("Caracal")

    /**
     * Runs after every test, including those that build their own FittingEngine and never
     * initialize the shared context.
     */
    @AfterTest
    fun tearDown() = IxlavikContext.close()

    @Test
    fun optimizingForTotalEhpGivesALegalFitWithMoreEhp() = runBlocking {
        initializeTestContext(eveData = eveData)
        val fits = IxlavikContext.fits
        val fit = fits.engineFitOf(fits.add("Tank", caracal))
        // The last assertion expects a Damage Control still in low slot 0, because the map below
        // allows only variations of what is fitted there.
        fits.fittingEngine.modify { fitModule(fit, eveData.moduleType("Damage Control I"), 0) }
        val initialEhp = fit.defenses.ehp

        // Slots missing from this map, such as the high slots, get a null entry in the per-slot
        // states below.
        val changes = mapOf(
            slotAtIndex(ModuleSlotType.MEDIUM, 0) to AllowedSlotChange.Any,
            slotAtIndex(ModuleSlotType.MEDIUM, 1) to AllowedSlotChange.Any,
            slotAtIndex(ModuleSlotType.LOW, 0) to AllowedSlotChange.Variations,
            slotAtIndex(ModuleSlotType.LOW, 1) to AllowedSlotChange.Any,
        )
        // valueByEnum builds one list per slot type, with a state for each slot that holds the
        // change allowed there or null.
        val params = OptimizationParams(
            fit = fit,
            optimizationGoal = OptimizationGoal.totalEhp,
            allowedModules = AllowedModules.Tech2,
            allowedSlotChangesBySlotType = valueByEnum { slotType ->
                List(fit.modules.slotCount(slotType)) { mutableStateOf(changes[slotAtIndex(slotType, it)]) }
            },
            priceLimit = 0.0,
            priceLimitEnabled = false,
        )
        val optimizer = FitOptimizer()
        // The job starts non-null, and the assertion after the run expects optimizeFit to have set
        // it back to null.
        val job = mutableStateOf<Job?>(Job())
        val saConfig = SimulatedAnnealingConfig(0.8, 10, 2, 1.0..1000.0, seed = 1)
        optimizeFit(optimizer, fit, mutableStateOf(params), mutableStateOf(saConfig), job)
        // Writes the best fit found into the engine fit, so the EHP checks below read the
        // optimized fit, and bestScore must equal that EHP within 1e-6.
        optimizer.applyBestTo(fit)

        assertNull(job.value)
        assertEquals(1.0, optimizer.progress, 1e-9)
        assertTrue(fit.defenses.ehp > initialEhp, "${fit.defenses.ehp} > $initialEhp")
        assertEquals(optimizer.bestScore!!, fit.defenses.ehp, 1e-6)
        assertTrue(fit.fitting.cpu.used <= fit.fitting.cpu.total)
        assertTrue(fit.fitting.power.used <= fit.fitting.power.total)
        assertTrue(fit.modules.all { it.illegalFittingReason == null })
        assertTrue(fit.modules.inSlot(ModuleSlotType.LOW, 0)!!.name.startsWith("Damage Control"))
    }

    @Test
    fun priceLimitLeavesWhatTheFixedPartsOfTheFitDoNotCost() {
        val engine = FittingEngine(eveData, SkillSetProvider { SkillSet(emptyMap()) })
        val booster = eveData.moduleType("Small Shield Booster I")
        val extender = eveData.moduleType("Medium Shield Extender II")
        val hardener = eveData.moduleType("Multispectrum Shield Hardener II")
        val unpriced = eveData.moduleType("Stasis Webifier II")
        val fit = engine.modifyBlocking {
            newFit(caracal).also {
                fitModule(it, booster, 0)
                fitModule(it, eveData.moduleType("Damage Control I"), 0)
            }
        }
        // Ship 10M, booster 2M, extender 5M and hardener 20M. The Damage Control has no market
        // price, only a 1M override, and the webifier has neither.
        val prices = EveItemPrices(
            prices = mapOf(caracal.itemId to 10e6, booster.itemId to 2e6, extender.itemId to 5e6, hardener.itemId to 20e6),
            priceOverrides = mapOf(eveData.moduleType("Damage Control I").itemId to 1e6),
            onOverridesChanged = { },
        )
        fun config(limit: Double) = OptimizationConfig(
            score = OptimizationGoal.totalEhp,
            fittableModules = listOf(extender, hardener, unpriced),
            allowedSlotChanges = listOf(slotAtIndex(ModuleSlotType.MEDIUM, 0) to AllowedSlotChange.Any),
            pricesAndLimit = prices to limit,
        )

        // The ship and the damage control are fixed (11M); the booster's slot may change
        val reduced = config(20e6).reduceToFit(fit)
        // 20M minus the fixed 11M leaves 9M. The booster's 2M is not subtracted, because its slot
        // is open to change.
        assertEquals(9e6, reduced.pricesAndLimit!!.second)
        // The 20M hardener is over the 9M left, and the unpriced webifier is dropped too, which
        // leaves only the 5M extender.
        assertEquals(listOf(extender), reduced.fittableModulesBySlotType[ModuleSlotType.MEDIUM])
        // A 10M limit is below the 11M fixed cost, so reducing fails.
        assertFailsWith<IllegalArgumentException> { config(10e6).reduceToFit(fit) }
    }

    @Test
    fun allowedModulesChoicesStopAtTheirMetaGroup() {
        val tech1 = AllowedModules.Tech1.modules(eveData, caracal)
        val tech2 = AllowedModules.Tech2.modules(eveData, caracal)
        assertTrue(eveData.moduleType("Damage Control I") in tech1)
        assertTrue(eveData.moduleType("Damage Control II") !in tech1)
        assertTrue(eveData.moduleType("Damage Control II") in tech2)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun balanceSliderStaysWhereItIsReleased() = runComposeUiTest {
        val fit = FittingEngine(eveData, SkillSetProvider { SkillSet(emptyMap()) }).modifyBlocking { newFit(caracal) }
        val goal = OptimizationGoal.ehpAndShieldResistance(fit, useLowestResistance = true, useShieldEhp = true)
        setContent { Column { goal.extraUi!!(this) } }
        val slider = onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))

        // A second click on the same spot must leave the value at 0.5 rather than move it again.
        repeat(2) {
            slider.performTouchInput { click(center) }
            waitForIdle()
            assertEquals(0.5f, slider.fetchSemanticsNode().config[SemanticsProperties.ProgressBarRangeInfo].current, 0.01f)
        }
    }
}
