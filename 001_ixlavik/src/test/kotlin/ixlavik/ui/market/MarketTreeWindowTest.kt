/*
 * Drives the market tree window against a stored Caracal fit. One module is fitted by
 * double-clicking it in the expanded tree, and another by searching and pressing Add to Fit. After
 * each step the test waits until the stored fit shows the module, then checks that the engine fit
 * holds both in that order.
 */
package ixlavik.ui.market

import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import eve.data.ModuleSlotType
import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.ProgramWindowLocals
import ixlavik.initializeTestContext
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test

class MarketTreeWindowTest {
    @get:Rule
    val rule = createComposeRule()

    @After
    fun tearDown() = IxlavikContext.close()

    /**
     * Reads from the stored fit rather than the engine fit; returns null when the slot list, the
     * index or the item type is missing.
     */
    private fun storedModuleName(handle: FitHandle, slotType: ModuleSlotType, index: Int) =
        IxlavikContext.fits.storedFitOf(handle).modules[slotType]?.getOrNull(index)
            ?.let { IxlavikContext.eveData.itemTypeOrNull(it.typeId)?.name }

    @Test
    fun itemsChosenInTheTreeAndInTheSearchAreFittedAndSaved() {
        initializeTestContext()
        val handle = IxlavikContext.fits.add("Market", IxlavikContext.eveData.shipType("Caracal"))
        rule.setContent {
            ProgramWindowLocals {
                MarketTreeContent(handle)
            }
        }

        // The tree starts collapsed, so the module only shows after its two groups are opened.
        rule.onNodeWithText("Medium Shield Extender II").assertDoesNotExist()
        rule.onNodeWithText("Ship Equipment").performClick()
        rule.onNodeWithText("Shield Modules").performClick()
        rule.onNodeWithText("Medium Shield Extender II").performTouchInput { doubleClick() }
        // Saving is asynchronous, so the test polls until the module appears in the stored fit.
        rule.waitUntil(10_000) { storedModuleName(handle, ModuleSlotType.MEDIUM, 0) == "Medium Shield Extender II" }

        rule.onNode(hasSetTextAction()).performTextInput("damage control")
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Damage Control II")).fetchSemanticsNodes().isNotEmpty() }
        // While search results are shown, the tree's group nodes are gone.
        rule.onNodeWithText("Shield Modules").assertDoesNotExist()
        rule.onNodeWithText("Damage Control II").performClick()
        rule.onNodeWithText("Add to Fit").performClick()
        rule.waitUntil(10_000) { storedModuleName(handle, ModuleSlotType.LOW, 0) == "Damage Control II" }

        val fit = runBlocking { IxlavikContext.fits.engineFitOf(handle) }
        // The engine fit lists the tree-fitted module before the searched one.
        assertEquals(listOf("Medium Shield Extender II", "Damage Control II"), fit.modules.all.map { it.name })
    }
}
