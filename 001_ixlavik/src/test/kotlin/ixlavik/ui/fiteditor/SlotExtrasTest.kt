/*
 * Checks two slot extras of the fit editor. Launchers go into high slots 0, 1 and 3, one action
 * loads a charge into all of them, and a single undo unloads them all. Then, in the fit window, a
 * price override set from slot 3's context menu must price the fit.
 */
package ixlavik.ui.fiteditor

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.rightClick
import eve.data.ModuleSlotType
import ixlavik.EveItemPrices
import ixlavik.IxlavikContext
import ixlavik.ProgramWindowLocals
import ixlavik.TestTags
import ixlavik.initializeTestContext
import ixlavik.ui.FitWindowContent
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class SlotExtrasTest {
    @get:Rule
    val rule = createComposeRule()

    @After
    fun tearDown() = IxlavikContext.close()

    @Test
    fun priceOverrideSetFromTheSlotMenuPricesTheFitAndLoadIntoAllFillsEveryLauncher() {
        initializeTestContext()
        // Prices and overrides start empty, so only the override set below gives the fit any
        // price.
        val prices = EveItemPrices(emptyMap(), emptyMap()) { }
        IxlavikContext.eveItemPrices = prices
        val eveData = IxlavikContext.eveData
        val fitHandle = IxlavikContext.fits.add("Test", eveData.shipType("Kestrel"))
        val fit = runBlocking { IxlavikContext.fits.engineFitOf(fitHandle) }
        val queue = fitEditorUndoRedoQueueOf(fit)
        val launcher = eveData.moduleType("Light Missile Launcher II")
        queue.perform(fitModuleAction(fit, ModuleSlotType.HIGH, listOf(0, 1), launcher)!!)
        // Slot 2 stays empty, so the fit has three launchers.
        queue.perform(fitModuleAction(fit, ModuleSlotType.HIGH, listOf(3), launcher)!!)
        val charge = eveData.chargesForModule(launcher).first()
        queue.perform(loadChargeIntoAllAction(fit, charge)!!)
        assertEquals(List(3) { charge }, fit.modules.map { it.loadedCharge?.type })
        // One undo reverts the load for all three launchers.
        queue.undo()
        assertEquals(List(3) { null }, fit.modules.map { it.loadedCharge?.type })

        rule.setContent {
            ProgramWindowLocals {
                FitWindowContent(fitHandle)
            }
        }
        val slotTag = TestTags.FitEditor.moduleSlot(ModuleSlotType.HIGH, 3)
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag(slotTag)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag(slotTag).performMouseInput { rightClick() }
        rule.onNodeWithText("Edit Price Override…").performClick()
        // Typed with thousands separators and expected to be read as 1.5M.
        rule.onNodeWithTag(ValueDialogFieldTag).performTextInput("1,500,000")
        rule.onNodeWithText("Save").performClick()
        rule.waitForIdle()

        // Three launchers at the 1.5M override make 4.5M, and nothing else in the fit is priced.
        assertEquals(3 * 1_500_000.0, prices.price(fit, considerDrones = false), 0.0)
    }
}
