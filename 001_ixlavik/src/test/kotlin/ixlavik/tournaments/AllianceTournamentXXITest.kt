/*
 * Checks the composition rules of AllianceTournamentXXI. reasons builds a composition from eight
 * legal ships plus any extras and returns one illegality reason, or null, per ship; each test
 * reads the index where a reason should or should not appear. The last test reopens the folder to
 * check that the composition was saved.
 */
package ixlavik.tournaments

import eve.data.EveData
import ixlavik.tournaments.impl.AllianceTournamentXXI
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertNotNull

class AllianceTournamentXXITest {
    private val eveData = EveData.load()
    /**
     * Each instance gets a new temporary folder, so reloading finds only this test's composition.
     */
    private val dir = Files.createTempDirectory("ixlavik-tournaments").toFile()
    private val tournament = TournamentContext(eveData, dir).tournament(AllianceTournamentXXI)

    // 120 points: a battleship, a logistics cruiser, three cruisers and three frigates
    private val legalShips = listOf("Bhaalgorn", "Guardian", "Caracal", "Vexor", "Thorax", "Rifter", "Merlin", "Kestrel")

    /**
     * Extras follow the eight legal ships, so the first extra sits at index 8.
     */
    private fun reasons(vararg extraShips: String): List<String?> {
        val composition = tournament.addComposition("Test")
        (legalShips + extraShips).forEachIndexed { index, name ->
            tournament.setShip(composition, index, Composition.Ship(eveData.shipType(name)))
        }
        return tournament.rules.compositionRules.compositionShipsIllegalityReason(composition)
    }

    @Test
    fun legalCompositionHasNoReasons() {
        assertEquals(List(8) { null }, reasons())
    }

    @Test
    fun overBudgetCompositionIsIllegal() {
        // The budget reason is reported on index 0.
        assertContains(assertNotNull(reasons("Rattlesnake", "Barghest")[0]), "over the budget of 200")
    }

    @Test
    fun secondLogisticsCruiserIsIllegal() {
        val reasons = reasons("Oneiros")
        assertNotNull(reasons[8])
        assertEquals(null, reasons[0])
    }

    @Test
    fun secondPrizeFlagshipIsIllegal() {
        assertContains(assertNotNull(reasons("Cobra", "Bestla")[9]), "AT prize ship")
        assertEquals(null, reasons("Cobra")[8])
    }

    @Test
    fun compositionsAreKeptInTheTournamentsFolder() {
        reasons()
        val reloaded = TournamentContext(eveData, dir).tournament(AllianceTournamentXXI).compositions.single()
        assertEquals(legalShips, reloaded.ships.map { it?.shipType?.name })
    }
}
