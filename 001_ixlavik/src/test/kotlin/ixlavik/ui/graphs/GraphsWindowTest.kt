package ixlavik.ui.graphs

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import eve.data.EveData
import ixlavik.IxlavikContext
import ixlavik.IxlavikSettings
import ixlavik.ui.IxlavikTheme
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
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
        val dir = Files.createTempDirectory("ixlavik-graphs").toFile()
        IxlavikContext.settings = IxlavikSettings.forTest()
        runBlocking {
            IxlavikContext.initialize(
                fitsFile = File(dir, "fits.dat"),
                tournamentsDirectory = File(dir, "tournaments"),
                eveDataDeferred = CompletableDeferred(EveData.load()),
                isRunningTest = true,
                onProgress = { },
            )
        }
        val vexor = IxlavikContext.eveData.shipType("Vexor")
        val fitHandle = IxlavikContext.fits.add("Neuts", vexor)
        IxlavikContext.fits.add("Ewar", vexor)
        rule.setContent {
            IxlavikTheme {
                GraphsWindowContent(fitHandle)
            }
        }

        rule.onNodeWithText("Neuts (Vexor)").assertExists()
        rule.onNodeWithText("Include Nosferatus").assertExists()
        rule.onNode(hasSetTextAction() and hasText("Add fit")).performTextInput("Ew")
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Ewar (Vexor)")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Ewar (Vexor)").performClick()

        rule.onNodeWithText("Energy neutralization").performClick()
        rule.onNodeWithText("ECM effectiveness").performClick()
        rule.onNodeWithText("Target sensor strength").assertExists()
        rule.onNodeWithText("Neuts (Vexor)").assertExists()
        rule.onNodeWithText("Ewar (Vexor)").assertExists()
    }
}
