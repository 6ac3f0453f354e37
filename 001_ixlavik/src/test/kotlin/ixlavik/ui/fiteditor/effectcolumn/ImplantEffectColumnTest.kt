/*
 * Renders the implant effect text for two Caracals carrying the same repair-systems implant, one
 * with an armor repairer fitted and one without. The first is expected to name the cycle-time
 * change and the second to say why there is none. Both fits are built in a single engine
 * modification before composition starts.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.ui.test.junit4.createComposeRule
import eve.data.EveData
import ixlavik.IxlavikContext
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.SkillSet
import ixlavik.initializeTestContext
import org.junit.After
import org.junit.Rule
import org.junit.Test
import kotlin.test.assertEquals

class ImplantEffectColumnTest {
    @get:Rule
    val rule = createComposeRule()

    @After
    fun tearDown() = IxlavikContext.close()

    @Test
    fun implantEffectNamesTheChangeToTheFittedRepairerOrWhyThereIsNone() {
        val eveData = EveData.load()
        initializeTestContext(eveData = eveData)
        val engine = FittingEngine(eveData, { SkillSet(emptyMap()) })
        val implantType = eveData.implantTypes.first { it.name == "Inherent Implants 'Noble' Repair Systems RS-603" }
        val (withRepairer, withoutRepairer) = engine.modifyBlocking {
            val withRepairer = newFit(eveData.shipType("Caracal"))
            fitModule(withRepairer, eveData.moduleType("Medium Armor Repairer II"), 0)
            val withoutRepairer = newFit(eveData.shipType("Caracal"))
            // Only the first fit gets the repairer; the pair holds each fit's own fitted implant.
            fitImplant(withRepairer, implantType) to fitImplant(withoutRepairer, implantType)
        }

        val texts = mutableListOf<String?>()
        rule.setContent {
            // The content lambda can run again on recomposition, so the list is cleared to keep
            // only the latest two texts.
            texts.clear()
            texts.add(displayedImplantEffect(withRepairer.fit, withRepairer)?.text)
            texts.add(displayedImplantEffect(withoutRepairer.fit, withoutRepairer)?.text)
        }
        // Waits for composition to settle before the collected texts are compared.
        rule.waitForIdle()

        assertEquals(listOf<String?>("-3% armor repairer cycle time", "No armor or structure repairers fitted"), texts)
    }
}
