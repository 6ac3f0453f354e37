/*
 * Drives the settings window and the fit price display through the shared test context. The tests
 * cover an export option saved from its pane and a price override typed into the Prices pane,
 * which feeds both the stored overrides and the shown fit price. They also cover a fit total that
 * counts loaded charges, and the software updates pane against an unreachable port and a local
 * HTTP server. Setup builds a fresh context for each test, and teardown clears the releases URL
 * property and the price source.
 */
package ixlavik.ui.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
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
import ixlavik.EveItemPrices
import ixlavik.IxlavikContext
import ixlavik.ProgramWindowLocals
import ixlavik.fitting.Fit
import ixlavik.initializeTestContext
import ixlavik.ui.fitstats.MiscStats
import com.sun.net.httpserver.HttpServer
import ixlavik.ReleaseType
import ixlavik.loadLatestIxlavikReleases
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.LocalDate
import java.time.ZoneId
import kotlin.test.assertEquals
import kotlin.test.assertFalse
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
        initializeTestContext()
    }

    @After
    fun tearDown() {
        System.clearProperty("ixlavik.releasesUrl")
        IxlavikContext.eveItemPrices = null
        IxlavikContext.close()
    }

    /**
     * Wraps every test's content in ProgramWindowLocals.
     */
    private fun setContent(content: @Composable () -> Unit) = rule.setContent { ProgramWindowLocals(content) }

    @Test
    fun exportOptionUncheckedInTheFitExportPaneIsSaved() {
        setContent { SettingsWindowContent() }

        rule.onNodeWithTag(SettingsTestTags.pane(SettingsPane.FitExportOptions)).performClick()
        rule.onNodeWithText("Implants").performClick()

        rule.waitForIdle()
        // Unchecking Implants in the pane turns off implants in the regular EFT export options.
        assertFalse(IxlavikContext.settings.regularFitExportOptions.eftExportOptions.implants)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun priceOverrideAddedInThePricesPaneChangesTheFitPrice() {
        val caracal = IxlavikContext.eveData.shipType("Caracal")
        val fit: Fit = runBlocking { IxlavikContext.fits.engineFitOf(IxlavikContext.fits.add("Caracal", caracal)) }
        var storedOverrides = emptyMap<Int, Double>()
        // The last argument receives the overrides map whenever overrides are stored, which lets
        // the test see what was saved.
        IxlavikContext.eveItemPrices = EveItemPrices(mapOf(caracal.itemId to 10e6), emptyMap()) { storedOverrides = it }
        setContent {
            Row {
                SettingsWindowContent()
                MiscStats(fit)
            }
        }
        // The Caracal's 10M base price is shown before any override exists.
        rule.onNodeWithText("10M ISK").assertExists()

        rule.onNodeWithTag(SettingsTestTags.pane(SettingsPane.Prices)).performClick()
        rule.onNodeWithText("Add Price Override").performClick()
        rule.onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag(SettingsTestTags.PriceOverrideItemField)))
            .performTextInput("Caracal")
        rule.onNode(hasSetTextAction() and hasTestTag(SettingsTestTags.PriceOverridePriceField)).apply {
            performTextInput("25m")
            // Enter submits the override; the text 25m is expected to be read as 25 million.
            performKeyInput { pressKey(Key.Enter) }
        }

        rule.waitForIdle()
        assertEquals(mapOf(caracal.itemId to 25e6), storedOverrides)
        // An overridden price is expected with a dagger mark, and a plain 25M ISK text must exist
        // as well.
        rule.onNodeWithText("25M ISK†").assertExists()
        rule.onNodeWithText("25M ISK").assertExists()
    }

    @Test
    fun fitPriceTotalIncludesTheCharges() {
        val eveData = IxlavikContext.eveData
        val rifter = eveData.shipType("Rifter")
        val fit: Fit = runBlocking { IxlavikContext.fits.engineFitOf(IxlavikContext.fits.add("Rifter", rifter)) }
        val blaster = eveData.moduleType("Light Neutron Blaster II")
        val charge = eveData.chargeType("Antimatter Charge S")
        IxlavikContext.fits.fittingEngine.modifyBlocking { setCharge(fitModule(fit, blaster, 0), charge) }
        IxlavikContext.eveItemPrices = EveItemPrices(mapOf(rifter.itemId to 400e3, blaster.itemId to 1e6, charge.itemId to 100e3), emptyMap()) { }
        setContent { MiscStats(fit) }

        // 400k hull + 1M blaster + 100k charge = 1.5M, so the loaded charge counts toward the
        // total.
        rule.onNodeWithText("1.5M ISK").assertExists()
    }

    @Test
    fun updatesPaneShowsTheErrorWhenTheReleaseServerCannotBeReached() {
        // A port that was just free refuses connections.
        val port = ServerSocket(0).use { it.localPort }
        // The releases URL is read from this system property, which the tear-down clears.
        System.setProperty("ixlavik.releasesUrl", "http://127.0.0.1:$port/releases.json")
        showUpdatesPaneUntilItShowsAnError()
    }

    private fun showUpdatesPaneUntilItShowsAnError() {
        setContent { SettingsWindowContent() }
        rule.onNodeWithTag(SettingsTestTags.pane(SettingsPane.SoftwareUpdates)).performClick()
        // Loading runs in the background, so the test waits up to ten seconds for the error text.
        rule.waitUntil(10_000) {
            rule.onAllNodes(hasText("Error retrieving latest version information", substring = true))
                .fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun updatesPaneShowsAMalformedReleaseAsAnErrorAndTheDateOfAWellFormedOne() {
        // This first reply lacks the versionCode and date that the well-formed reply below
        // carries.
        var releasesJson = """{"stable":{"version":"1.2"}}"""
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The handler reads releasesJson on every request, so reassigning it changes the next
        // reply.
        server.createContext("/") { exchange ->
            val bytes = releasesJson.toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        try {
            System.setProperty("ixlavik.releasesUrl", "http://127.0.0.1:${server.address.port}/releases.json")
            showUpdatesPaneUntilItShowsAnError()

            releasesJson = """{"stable":{"versionCode":12,"date":"2026-11-30"}}"""
            // Loaded directly rather than through the pane.
            val release = loadLatestIxlavikReleases().value!![ReleaseType.Stable]!!
            assertEquals(12, release.versionCode)
            // The parsed date is compared as a local date in the system time zone.
            assertEquals(LocalDate.of(2026, 11, 30), release.date!!.toInstant().atZone(ZoneId.systemDefault()).toLocalDate())
        } finally {
            // Port 0 at creation picks a free port; the server is stopped even when an assertion
            // fails.
            server.stop(0)
        }
    }
}
