package ixlavik

import androidx.compose.material.SnackbarHostState
import androidx.compose.runtime.CompositionLocalProvider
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
import compose.utils.KeyShortcutsManager
import compose.utils.localKeyShortcutsManager
import eve.data.EveData
import eve.data.asSignatureRadius
import ixlavik.ui.FitOpenerInNewWindowOnly
import ixlavik.ui.FitWindowContent
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.localFitOpener
import ixlavik.ui.localSnackbarHost
import ixlavik.ui.widgets.ProvideStandardDialogs
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CompletableDeferred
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
        val dir = Files.createTempDirectory("ixlavik-fit-window").toFile()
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
        rule.setContent {
            val windowManager = remember { IxlavikWindowManager(IxlavikContext.settings) }
            var fitHandle by remember { mutableStateOf<FitHandle?>(null) }
            CompositionLocalProvider(
                localIxlavikWindowManager provides windowManager,
                localFitOpener provides FitOpenerInNewWindowOnly(windowManager),
                localSnackbarHost provides remember { SnackbarHostState() },
                localKeyShortcutsManager provides remember { KeyShortcutsManager() },
            ) {
                IxlavikTheme {
                    ProvideStandardDialogs {
                        FitWindowContent(fitHandle, onFitSelected = { fitHandle = it })
                    }
                }
            }
        }

        rule.onNodeWithTag(TestTags.FitList.NewFitButton).performClick()
        rule.onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag(TestTags.FitList.NewFitShipField)))
            .performTextInput("Caracal")
        val suggestion = hasText("Caracal") and hasClickAction() and !hasSetTextAction()
        rule.waitUntil(10_000) { rule.onAllNodes(suggestion).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(suggestion).performClick()

        rule.waitUntil(10_000) { IxlavikContext.fits.handles.isNotEmpty() }
        val fitHandle = IxlavikContext.fits.handles.single()
        rule.onNodeWithTag(TestTags.FitList.fitItem(fitHandle.fitId)).assertExists()
        rule.onNodeWithTag(TestTags.FitWindow.FitName).assertTextEquals("Caracal")
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag(TestTags.FitWindow.Stats)).fetchSemanticsNodes().isNotEmpty() }
        val fit = runBlocking { IxlavikContext.fits.engineFitOf(fitHandle) }
        rule.onNodeWithText(fit.ship.signatureRadius.value.asSignatureRadius(true)).assertExists()
    }
}
