package ixlavik.ui.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.material.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import eve.data.EveData
import ixlavik.EveItemPrices
import ixlavik.IxlavikContext
import ixlavik.IxlavikSettings
import ixlavik.IxlavikWindowManager
import ixlavik.fitting.Fit
import ixlavik.localIxlavikWindowManager
import ixlavik.ui.FitOpenerInNewWindowOnly
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.fitstats.MiscStats
import ixlavik.ui.localFitOpener
import ixlavik.ui.localSnackbarHost
import ixlavik.ui.widgets.ProvideStandardDialogs
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test

class SettingsWindowTest {
    @get:Rule
    val rule = createComposeRule()

    @Before
    fun setUp() {
        val dir = Files.createTempDirectory("ixlavik-settings").toFile()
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
    }

    @After
    fun tearDown() {
        System.clearProperty("ixlavik.releasesUrl")
        IxlavikContext.eveItemPrices = null
        IxlavikContext.close()
    }

    private fun setContent(content: @Composable () -> Unit) = rule.setContent {
        val windowManager = remember { IxlavikWindowManager(IxlavikContext.settings) }
        CompositionLocalProvider(
            localIxlavikWindowManager provides windowManager,
            localFitOpener provides FitOpenerInNewWindowOnly(windowManager),
            localSnackbarHost provides remember { SnackbarHostState() },
        ) {
            IxlavikTheme {
                ProvideStandardDialogs(content)
            }
        }
    }

    @Test
    fun exportOptionUncheckedInTheFitExportPaneIsSaved() {
        setContent { SettingsWindowContent() }

        rule.onNodeWithTag(SettingsTestTags.pane(SettingsPane.FitExportOptions)).performClick()
        rule.onNodeWithText("Implants").performClick()

        rule.waitForIdle()
        assertFalse(IxlavikContext.settings.regularFitExportOptions.eftExportOptions.implants)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun priceOverrideAddedInThePricesPaneChangesTheFitPrice() {
        val caracal = IxlavikContext.eveData.shipType("Caracal")
        val fit: Fit = runBlocking { IxlavikContext.fits.engineFitOf(IxlavikContext.fits.add("Caracal", caracal)) }
        var storedOverrides = emptyMap<Int, Double>()
        IxlavikContext.eveItemPrices = EveItemPrices(mapOf(caracal.itemId to 10e6), emptyMap()) { storedOverrides = it }
        setContent {
            Row {
                SettingsWindowContent()
                MiscStats(fit)
            }
        }
        rule.onNodeWithText("10M ISK").assertExists()

        rule.onNodeWithTag(SettingsTestTags.pane(SettingsPane.Prices)).performClick()
        rule.onNodeWithText("Add Price Override").performClick()
        rule.onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag(SettingsTestTags.PriceOverrideItemField)))
            .performTextInput("Caracal")
        rule.onNode(hasSetTextAction() and hasTestTag(SettingsTestTags.PriceOverridePriceField)).apply {
            performTextInput("25m")
            performKeyInput { pressKey(Key.Enter) }
        }

        rule.waitForIdle()
        assertEquals(mapOf(caracal.itemId to 25e6), storedOverrides)
        rule.onNodeWithText("25M ISK†").assertExists()
        rule.onNodeWithText("25M ISK").assertExists()
    }

    @Test
    fun updatesPaneShowsTheErrorWhenTheReleaseServerCannotBeReached() {
        // A port that was just free refuses connections.
        val port = ServerSocket(0).use { it.localPort }
        System.setProperty("ixlavik.releasesUrl", "http://127.0.0.1:$port/releases.json")
        setContent { SettingsWindowContent() }

        rule.onNodeWithTag(SettingsTestTags.pane(SettingsPane.SoftwareUpdates)).performClick()

        rule.waitUntil(10_000) {
            rule.onAllNodes(hasText("Error retrieving latest version information", substring = true))
                .fetchSemanticsNodes().isNotEmpty()
        }
    }
}
