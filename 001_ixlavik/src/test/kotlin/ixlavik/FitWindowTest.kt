/*
 * Drives the fit window through its user interface. The test presses the new-fit button, types a
 * ship name, clicks the suggestion, and then checks the fit list entry, the fit name and a stats
 * value. The content keeps the selected handle in local state, so onFitSelected recomposes the
 * window with the new fit.
 */
package ixlavik

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import eve.data.asSignatureRadius
import ixlavik.ui.FitWindowContent
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test

class FitWindowTest {
    @get:Rule
    val rule = createComposeRule()

    @After
    fun tearDown() = IxlavikContext.close()

    @Test
    fun fitMadeInTheFitListShowsItsNameAndStats() {
        initializeTestContext()
        rule.setContent {
            var fitHandle by remember { mutableStateOf<FitHandle?>(null) }
            ProgramWindowLocals {
                FitWindowContent(fitHandle, onFitSelected = { fitHandle = it })
            }
        }

        rule.onNodeWithTag(TestTags.FitList.NewFitButton).performClick()
        rule.onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag(TestTags.FitList.NewFitShipField)))
            .performTextInput("Caracal")
        // A suggestion has the text and a click action but no text input, so the field holding the
        // typed text does not match it.
        val suggestion = hasText("Caracal") and hasClickAction() and !hasSetTextAction()
        // Suggestions may not appear at once, so the test waits up to ten seconds for at least
        // one.
        rule.waitUntil(10_000) { rule.onAllNodes(suggestion).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(suggestion).performClick()

        rule.waitUntil(10_000) { IxlavikContext.fits.handles.isNotEmpty() }
        // single also checks that exactly one fit was created.
        val fitHandle = IxlavikContext.fits.handles.single()
        rule.onNodeWithTag(TestTags.FitList.fitItem(fitHandle.fitId)).assertExists()
        rule.onNodeWithTag(TestTags.FitWindow.FitName).assertTextEquals("Caracal")
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag(TestTags.FitWindow.Stats)).fetchSemanticsNodes().isNotEmpty() }
        val fit = runBlocking { IxlavikContext.fits.engineFitOf(fitHandle) }
        // The stats pane must show the engine fit's signature radius, formatted the same way as
        // here.
        rule.onNodeWithText(fit.ship.signatureRadius.value.asSignatureRadius(true)).assertExists()
    }
}
