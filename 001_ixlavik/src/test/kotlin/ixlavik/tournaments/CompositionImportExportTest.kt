/*
 * Tests composition export in both directions. XML export followed by import must bring back the
 * note, the ships with their active flags and a copy of the linked fit, and text export must
 * follow the template and option settings. setUp builds a fresh shared context with one stored fit
 * and a two-ship composition, and tearDown closes it.
 */
package ixlavik.tournaments

import ixlavik.CompositionExportOptionSettings
import ixlavik.CompositionExportTemplatesSettings
import ixlavik.IxlavikContext
import ixlavik.initializeTestContext
import ixlavik.tournaments.impl.AllianceTournamentXXI
import ixlavik.ui.tournaments.addImportedComposition
import ixlavik.ui.tournaments.compositionExportText
import ixlavik.ui.tournaments.compositionToXml
import ixlavik.ui.tournaments.loadCompositionFromXml
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNull

class CompositionImportExportTest {
    private lateinit var tournament: Tournament
    private lateinit var composition: Composition

    // Caracal with a fit; substitute Guardian without
    @BeforeTest
    fun setUp() {
        initializeTestContext()
        val eveData = IxlavikContext.eveData
        val fit = IxlavikContext.fits.add("Missile Caracal", eveData.shipType("Caracal"))
        tournament = IxlavikContext.tournaments.tournament(AllianceTournamentXXI)
        composition = tournament.addComposition(
            "Team", "Bring drones",
            listOf(Composition.Ship(eveData.shipType("Caracal"), true, fit.fitId), Composition.Ship(eveData.shipType("Guardian"), false)),
        )
    }

    @AfterTest
    fun tearDown() = IxlavikContext.close()

    @Test
    fun xmlExportImportsBackWithShipsAndLinkedFits() {
        // The XML is read back into the fits it carries and the composition, which may be null and
        // is asserted present.
        val (fits, imported) = loadCompositionFromXml(IxlavikContext.eveData, compositionToXml(composition).reader())
        val copy = tournament.addImportedComposition(fits, imported!!)

        assertEquals("Bring drones", copy.note)
        assertEquals(listOf("Caracal" to true, "Guardian" to false), copy.ships.map { it!!.shipType.name to it.active })
        val linkedFitId = copy[0]!!.fitId!!
        // The import links a new fit with its own id rather than the original, yet with the same
        // name.
        assertNotEquals(composition[0]!!.fitId, linkedFitId)
        assertEquals("Missile Caracal", IxlavikContext.fits.handleById(linkedFitId)?.name)
        assertNull(copy[1]!!.fitId)
    }

    @Test
    fun textExportFollowsTemplatesAndOptions() {
        val settings = IxlavikContext.settings
        // The unknown placeholder passes through as written, {fit} and {status} come out empty,
        // and the inactive Guardian is left out, so the total counts only the Caracal's 8.
        settings.compositionExportTemplates = CompositionExportTemplatesSettings("== {name} ==", "{index} {ship} {cost} {fit} {status}", "", "total {cost} {unknown}")
        settings.compositionExportOptions = CompositionExportOptionSettings(shipCost = true, fitName = true, fits = false, note = false, inactiveShips = false)
        assertEquals("== Team ==\n1 Caracal 8 Missile Caracal \ntotal 8 {unknown}", compositionExportText(tournament, composition))

        settings.compositionExportOptions = CompositionExportOptionSettings(shipCost = false, fitName = false, fits = false, note = true, inactiveShips = true)
        // With every template empty, a default layout is used: numbered ships, substitutes marked,
        // and the note after a blank line.
        settings.compositionExportTemplates = CompositionExportTemplatesSettings("", "", "", "")
        assertEquals("Team\n1. Caracal\n2. Guardian [substitute]\n\nBring drones", compositionExportText(tournament, composition))
    }
}
