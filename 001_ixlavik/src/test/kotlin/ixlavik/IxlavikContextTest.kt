/*
 * Tests IxlavikContext on fit files in a temporary directory. The tests cover fits surviving a
 * close and a fresh initialization, a new T3 ship's initial subsystems, failure on a corrupt fits
 * file, fit search by name, tag and ship, and settings written and read back. EveData is loaded
 * lazily, once for the class. Each test closes the context afterwards; the restart test also
 * closes it itself before initializing again on the same directory.
 */
package ixlavik

import eve.data.EveData
import eve.data.ModuleSlotType
import ixlavik.ui.fiteditor.defaultInitialSubsystems
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlinx.coroutines.runBlocking

class IxlavikContextTest {
    /**
     * Both initializations in a test use this directory, so the second one reads what the first
     * one stored.
     */
    private val dir = Files.createTempDirectory("ixlavik-context").toFile()

    private fun initialize() = initializeTestContext(dir, eveData)

    @AfterTest
    fun tearDown() = IxlavikContext.close()

    @Test
    fun fitEditedThroughTheEngineIsThereAfterRestart() = runBlocking {
        initialize()
        val fits = IxlavikContext.fits
        val handle = fits.add("Brawler", eveData.shipType("Caracal"))
        val fit = fits.engineFitOf(handle)
        fits.fittingEngine.modify {
            // The capacitor booster goes into medium slot 0 and the damage control into low slot
            // 1, where the checks after the restart look for them.
            setCharge(fitModule(fit, eveData.moduleType("Small Capacitor Booster I"), 0), eveData.chargeType("Cap Booster 100"))
            fitModule(fit, eveData.moduleType("Damage Control I"), 1)
        }
        fits.rename(handle, "Kiter")
        IxlavikContext.close()

        initialize()
        val reloaded = IxlavikContext.fits.handles.single()
        assertEquals("Kiter", reloaded.name)
        val modules = IxlavikContext.fits.engineFitOf(reloaded).modules
        assertEquals("Cap Booster 100", modules.inSlot(ModuleSlotType.MEDIUM, 0)?.loadedCharge?.name)
        assertEquals("Damage Control I", modules.inSlot(ModuleSlotType.LOW, 1)?.name)
    }

    @Test
    fun newT3FitStartsWithItsInitialSubsystems() = runBlocking {
        initialize()
        val loki = eveData.shipType("Loki")
        val fit = IxlavikContext.fits.engineFitOf(IxlavikContext.fits.add("Loki", loki))
        assertEquals(loki.defaultInitialSubsystems().values, fit.subsystemByKind?.values?.map { it.type })
    }

    @Test
    fun corruptFitsFileThrowsInTests() {
        // A JSON document cut off mid-value; initializing in test mode on it must fail.
        File(dir, "fits.dat").writeText("{\"fits\": [{\"name\": ")
        assertFails { initialize() }
    }

    @Test
    fun fitSearchFollowsNameTagsAndShip() = runBlocking {
        initialize()
        val fits = IxlavikContext.fits
        val handle = fits.add("Brawler", eveData.shipType("Caracal"))
        fits.setTags(handle, listOf("pvp"))
        fits.add("Miner", eveData.shipType("Rifter"))
        // Each query finds only the Brawler: by name prefix, by tag, by ship name prefix, and by
        // two words that must both match.
        for (query in listOf("braw", "#pvp", "cara", "brawler cruiser"))
            assertEquals(listOf(handle), IxlavikContext.queryFits(query), query)
        // A #word matches tags only
        assertEquals(emptyList(), IxlavikContext.queryFits("#braw"))

        // Once the tag is removed, #pvp no longer finds the fit, so search follows tag changes.
        fits.setTags(handle, emptyList())
        assertEquals(emptyList(), IxlavikContext.queryFits("#pvp"))
        // After the rename the old name prefix finds nothing and the new one finds the fit.
        fits.rename(handle, "Kiter")
        assertEquals(emptyList(), IxlavikContext.queryFits("braw"))
        assertEquals(listOf(handle), IxlavikContext.queryFits("kit"))
    }

    @Test
    fun changedSettingIsReadBack() {
        // Settings live in the real user files directory, so any file already there is deleted to
        // start from defaults.
        val file = File(USER_FILES_DIR, "settings.json")
        file.delete()
        val settings = IxlavikSettings.load()
        settings.uiScaleFactorPct = 150
        settings.close()
        // The file may appear only after close returns, so it is polled for up to ten seconds
        // before reading it back.
        val deadline = System.currentTimeMillis() + 10_000
        while (!file.exists() && System.currentTimeMillis() < deadline)
            Thread.sleep(50)

        assertEquals(150, IxlavikSettings.load().uiScaleFactorPct)
        // A malformed file gives the defaults
        file.writeText("{\"uiScalePct\": ")
        assertEquals(StoredSettings().uiScaleFactorPct, IxlavikSettings.load().uiScaleFactorPct)
    }

    companion object {
        private val eveData by lazy { EveData.load() }
    }
}
