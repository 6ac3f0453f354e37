/*
 * Tests the fit editor through its window and through the editing actions it uses. One test types
 * a module into an empty slot, checks the engine fit and the stored fit, deletes the module by key
 * and restores it with Undo. One checks that a booster banned by the active tournament is an issue
 * only while rules are given, and that the issue's fix removes it. One packs charges for ten
 * minutes of firing. One leaves a module past the medium slots after a subsystem switch and checks
 * its row and the stored fit.
 */
package ixlavik.ui.fiteditor

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.performTextInput
import eve.data.ModuleSlotType
import eve.data.SubsystemType
import ixlavik.IxlavikContext
import ixlavik.ProgramWindowLocals
import ixlavik.TestTags
import ixlavik.initializeTestContext
import ixlavik.ui.FitWindowContent
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class FitEditorTest {
    @get:Rule
    val rule = createComposeRule()

    @After
    fun tearDown() = IxlavikContext.close()

    @Test
    fun moduleTypedIntoAnEmptySlotIsFittedAndCanBeUndone() {
        initializeTestContext()
        val fitHandle = IxlavikContext.fits.add("Test", IxlavikContext.eveData.shipType("Kestrel"))
        val fit = runBlocking { IxlavikContext.fits.engineFitOf(fitHandle) }
        // Read before the edit, to check that fitting the launcher raises CPU use.
        val cpuUsedBefore = fit.fitting.cpu.used
        rule.setContent {
            ProgramWindowLocals {
                FitWindowContent(fitHandle)
            }
        }

        val slotTag = TestTags.FitEditor.moduleSlot(ModuleSlotType.HIGH, 0)
        // Waits until the slot row is composed before touching it.
        rule.waitUntil(10_000) { rule.onAllNodes(androidx.compose.ui.test.hasTestTag(slotTag)).fetchSemanticsNodes().isNotEmpty() }
        // A double click on the slot opens the item selector that the next line types into.
        rule.onNodeWithTag(slotTag).performMouseInput { doubleClick() }
        rule.onNodeWithTag(TestTags.FitEditor.ItemSelector).performTextInput("Light Missile Launcher II")
        // Matches a clickable suggestion, not the selector's own text field.
        val suggestion = hasText("Light Missile Launcher II") and hasClickAction() and !hasSetTextAction()
        rule.waitUntil(10_000) { rule.onAllNodes(suggestion).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(suggestion).performClick()
        rule.waitForIdle()

        assertEquals("Light Missile Launcher II", fit.modules.inSlot(ModuleSlotType.HIGH, 0)?.type?.name)
        assert(fit.fitting.cpu.used > cpuUsedBefore)
        // The edit was written back to the stored fit
        assertEquals(1, IxlavikContext.fits.storedFitOf(fitHandle).modules[ModuleSlotType.HIGH]?.filterNotNull()?.size)

        // The row has the focus back, so its keys work
        rule.onNodeWithTag(slotTag).performKeyInput { pressKey(Key.Delete) }
        rule.waitForIdle()
        assertNull(fit.modules.inSlot(ModuleSlotType.HIGH, 0))

        // Undo must bring back the launcher, so the key deletion went through the undo queue.
        rule.onNodeWithContentDescription("Undo").performClick()
        rule.waitForIdle()
        assertEquals("Light Missile Launcher II", fit.modules.inSlot(ModuleSlotType.HIGH, 0)?.type?.name)
    }

    @Test
    fun boosterForbiddenByTheActiveTournamentIsAnIssueWhileItsRulesAreInUse() {
        initializeTestContext()
        // Set before any rule is read, so activeRules below are that tournament's rules.
        IxlavikContext.settings.activeTournamentId = "atxxi"
        val fit = runBlocking { IxlavikContext.fits.engineFitOf(IxlavikContext.fits.add("Test", IxlavikContext.eveData.shipType("Rifter"))) }
        IxlavikContext.fits.fittingEngine.modifyBlocking { fitBooster(fit, IxlavikContext.eveData.boosterTypes.first { it.name == "Standard Blue Pill Booster" }) }
        val rules = IxlavikContext.tournaments.activeRules

        val issue = fitIssues(fit, rules).single()
        assertEquals("Standard Blue Pill Booster: Not allowed by the tournament's rules", issue.warningMessage)
        // With no rules given, the same fit has no issues.
        assertEquals(emptyList<FitIssue>(), fitIssues(fit, null))

        // The issue's only fix is an EditFit action, and performing it on the fit's undo queue
        // must leave no boosters.
        fitEditorUndoRedoQueueOf(fit).perform((issue.fixes.single().action as FitIssue.Fix.EditFit).editingActionProvider())
        assertEquals(emptyList<Any>(), fit.boosters.all)
    }

    @Test
    fun packForBattleAddsTheChargesTheModulesUseBeyondTheirLoad() {
        initializeTestContext()
        val eveData = IxlavikContext.eveData
        val fit = runBlocking { IxlavikContext.fits.engineFitOf(IxlavikContext.fits.add("Test", eveData.shipType("Rifter"))) }
        IxlavikContext.fits.fittingEngine.modifyBlocking {
            // Two autocannons go in high slots 0 and 1, each loaded with EMP S.
            for (slot in 0..1) setCharge(fitModule(fit, eveData.moduleType("125mm Gatling AutoCannon II"), slot), eveData.chargeType("EMP S"))
        }

        // 10 * 60_000 ms is ten minutes, and the cargo must end up with a single stack for both
        // guns.
        fitEditorUndoRedoQueueOf(fit).perform(addToCargoAction(fit, chargesToPackForBattle(fit, 10 * 60_000))!!)
        // Per gun: 600 s at 2.25 s less 10% (Gunnery V) is 297 shots, less the 40 loaded (0.1 m3 of 0.0025 m3 rounds)
        assertEquals(listOf("EMP S" to 2 * 257), fit.cargohold.all.map { it.name to it.amount })
    }

    @Test
    fun moduleLeftPastTheSlotsBySubsystemSwitchHasItsRowAndIsStored() {
        initializeTestContext()
        val eveData = IxlavikContext.eveData
        val tengu = eveData.shipType("Tengu")
        val handle = IxlavikContext.fits.add("Test", tengu)
        val fit = runBlocking { IxlavikContext.fits.engineFitOf(handle) }
        val defensive = eveData.subsystemTypes(tengu)[SubsystemType.Kind.DEFENSIVE]
        IxlavikContext.fits.fittingEngine.modifyBlocking {
            // Supplemental Screening gives at least five medium slots, so index 4 can take the
            // webifier. Covert Reconfiguration then leaves three.
            setSubsystem(fit, defensive.first { it.name.endsWith("Supplemental Screening") })
            fitModule(fit, eveData.moduleType("Stasis Webifier II"), 4)
            setSubsystem(fit, defensive.first { it.name.endsWith("Covert Reconfiguration") })
        }

        assertEquals(3, fit.modules.slotCount(ModuleSlotType.MEDIUM))
        // The grouped rows end with a row for the leftover slot alone, whose module names the
        // missing slot as its illegal reason.
        val lastRow = moduleSlotGroups(fit, ModuleSlotType.MEDIUM, grouped = true).last()
        assertEquals(listOf(4), lastRow.slotIndices)
        assertEquals("Tengu has no medium slot 5", lastRow.repModule?.illegalFittingReason)
        // The stored fit still keeps the webifier at medium index 4.
        assertEquals(eveData.moduleType("Stasis Webifier II").itemId, IxlavikContext.fits.storedFitOf(handle).modules[ModuleSlotType.MEDIUM]?.getOrNull(4)?.typeId)
    }
}
