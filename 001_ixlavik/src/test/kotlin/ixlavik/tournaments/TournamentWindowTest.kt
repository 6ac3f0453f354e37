/*
 * Drives the tournament window in Compose. It adds a composition, picks a Caracal for the first
 * slot through the ship field's suggestions, and checks the cost shown in the row and the total.
 * It then sets two logistics cruisers directly and expects the class-limit message on the second.
 * Finally it reloads the tournaments folder to confirm that everything was saved.
 */
package ixlavik.tournaments

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import ixlavik.IxlavikContext
import ixlavik.ProgramWindowLocals
import ixlavik.initializeTestContext
import ixlavik.tournaments.impl.AllianceTournamentXXI
import ixlavik.ui.tournaments.TournamentTestTags
import ixlavik.ui.tournaments.TournamentWindowContent
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

class TournamentWindowTest {
    @get:Rule
    val rule = createComposeRule()

    @After
    fun tearDown() = IxlavikContext.close()

    @Test
    fun shipAddedToNewCompositionShowsCostTotalAndIllegality() {
        // initializeTestContext returns the folder it set up, and tournaments are kept in its
        // tournaments subfolder, which is read again at the end.
        val tournamentsDir = File(initializeTestContext(), "tournaments")
        val tournament = IxlavikContext.tournaments.tournament(AllianceTournamentXXI)
        rule.setContent {
            ProgramWindowLocals {
                TournamentWindowContent(tournament)
            }
        }

        rule.onNodeWithTag(TournamentTestTags.NewCompositionButton).performClick()
        rule.onNodeWithTag(TournamentTestTags.slotRow(0)).performClick()
        rule.onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag(TournamentTestTags.ShipField)))
            .performTextInput("Caracal")
        // Excludes the text field itself, which also shows the typed text.
        val suggestion = hasText("Caracal") and hasClickAction() and !hasSetTextAction()
        // Suggestions may appear only after a delay, so the test waits up to ten seconds for them.
        rule.waitUntil(10_000) { rule.onAllNodes(suggestion).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(suggestion).performClick()

        val inFirstSlot = hasAnyAncestor(hasTestTag(TournamentTestTags.slotRow(0)))
        rule.onNode(hasText("Caracal") and inFirstSlot).assertExists()
        rule.onNode(hasText("8") and inFirstSlot).assertExists()
        rule.onNodeWithTag(TournamentTestTags.Total).assertTextEquals("Total cost: 8/200")

        // A second logistics cruiser is over the class limit of one
        val composition = tournament.compositions.single()
        val eveData = IxlavikContext.eveData
        // The edits run on the UI thread once it is idle, and the assertion after them sees the
        // recomposed rows.
        rule.runOnIdle {
            tournament.setShip(composition, 1, Composition.Ship(eveData.shipType("Guardian")))
            tournament.setShip(composition, 2, Composition.Ship(eveData.shipType("Oneiros")))
        }
        rule.onNode(
            hasText("At most 1 ships of this class are allowed") and
                hasAnyAncestor(hasTestTag(TournamentTestTags.slotRow(2)))
        ).assertExists()

        // A new TournamentContext reads from disk, so this shows that both the UI pick and the
        // direct edits were saved.
        val reloaded = TournamentContext(eveData, tournamentsDir).tournament(AllianceTournamentXXI).compositions.single()
        assertEquals(listOf("Caracal", "Guardian", "Oneiros"), reloaded.ships.map { it?.shipType?.name })
    }
}
