/*
 * Checks that the graphs window keeps its list of compared fits when the user switches graph
 * panes. The test stores two Vexor fits and opens the window on one. It adds the other through the
 * fit search field, then picks two other panes and expects both fits still to be listed.
 */
package ixlavik.ui.graphs

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import ixlavik.IxlavikContext
import ixlavik.ProgramWindowLocals
import ixlavik.initializeTestContext
import org.junit.After
import org.junit.Rule
import org.junit.Test

class GraphsWindowTest {
    @get:Rule
    val rule = createComposeRule()

    @After
    fun tearDown() = IxlavikContext.close()

    @Test
    fun fitAddedInOnePaneStaysWhenAnotherPaneIsPicked() {
        initializeTestContext()
        val vexor = IxlavikContext.eveData.shipType("Vexor")
        val fitHandle = IxlavikContext.fits.add("Neuts", vexor)
        // This fit is only stored, so the Add fit search has to find it.
        IxlavikContext.fits.add("Ewar", vexor)
        rule.setContent {
            ProgramWindowLocals {
                GraphsWindowContent(fitHandle)
            }
        }

        rule.onNodeWithText("Neuts (Vexor)").assertExists()
        rule.onNodeWithText("Include Nosferatus").assertExists()
        rule.onNode(hasSetTextAction() and hasText("Add fit")).performTextInput("Ew")
        // Suggestions appear asynchronously, hence the wait before clicking.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Ewar (Vexor)")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Ewar (Vexor)").performClick()

        rule.onNodeWithText("Energy neutralization").performClick()
        rule.onNodeWithText("ECM effectiveness").performClick()
        // This input belongs to the ECM pane, so its presence shows that the pane switch took
        // place.
        rule.onNodeWithText("Target sensor strength").assertExists()
        rule.onNodeWithText("Neuts (Vexor)").assertExists()
        rule.onNodeWithText("Ewar (Vexor)").assertExists()
    }
}
