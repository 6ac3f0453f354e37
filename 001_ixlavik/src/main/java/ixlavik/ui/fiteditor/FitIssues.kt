/*
 * Finds what is wrong with a fit and shows it in the editor's toolbar. fitIssues gathers one issue
 * for each item that is illegal under the tournament rules in use, with a removal fix where an
 * undoable removal can be built. It also adds one issue for each resource used beyond its supply.
 * FitIssuesIndicator recomputes this list on every composition and shows either a warning with a
 * count or a check mark. A chosen fix is applied either as an undoable edit or by showing the UI
 * it provides until that UI closes.
 */
package ixlavik.ui.fiteditor

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import compose.utils.EasyTooltipPlacement
import ixlavik.TestTags
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.tournaments.TournamentRules
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.tooltip

/**
 * available is what is left of a resource, so a negative value means overuse, and the -1e-6
 * tolerance ignores floating-point noise around zero. For example, an available value of -12.5
 * reports an excess of 12.5 with the unit.
 */
private fun overuseIssue(name: String, available: Double, unit: String) =
    if (available >= -1e-6) null else FitIssue("$name exceeded by ${(-available).format1()}$unit")

/**
 * The problems of the fit: items it can't legally hold, and resources it uses beyond what it has.
 */
internal fun fitIssues(fit: Fit, rules: TournamentRules?): List<FitIssue> = buildList {
    // Adds an issue only when the item has an illegal reason under the rules. The removal lambda
    // is called once, while the issues are built, to decide whether a fix is offered; that fix
    // then hands back the action built at that time.
    fun EveItem<*>.illegalIssue(removal: () -> FitEditingAction? = { null }) = illegalFittingReason(rules)?.let { reason ->
        add(FitIssue("$name: $reason", listOfNotNull(removal()?.let { FitIssue.Fix("Remove $name", FitIssue.Fix.EditFit { it }) })))
    }

    // Subsystems use the default removal, which returns null, so they get an issue but no fix.
    fit.subsystemByKind?.values?.forEach { it.illegalIssue() }
    for (module in fit.modules.all) {
        // The removal and charge actions take a list of slots; here the list holds only this
        // module's slot.
        val slot = listOf(module.slotIndex)
        module.illegalIssue { removeModulesAction(fit, module.slotType, slot) }
        // An illegal charge is fixed by unloading it, with a null charge, and the module stays
        // fitted.
        module.loadedCharge?.illegalIssue { setChargeAction(fit, module.slotType, slot, null) }
    }
    (fit.drones.all + fit.implants.all + fit.boosters.all + fit.environments).forEach { it.illegalIssue { itemRemovalAction(fit, it) } }
    // Resource overuse issues come after all item issues, in this order.
    listOfNotNull(
        overuseIssue("CPU", fit.fitting.cpu.available, " tf"),
        overuseIssue("Powergrid", fit.fitting.power.available, " MW"),
        overuseIssue("Drone bandwidth", fit.drones.bandwidth.available, " Mbit/s"),
        overuseIssue("Drone bay", fit.drones.capacity.available, " m³"),
        overuseIssue("Active drones", fit.drones.activeCount.available, ""),
    ).forEach(::add)
}

/**
 * A warning icon with the number of issues (a click lists them with their fixes), or a check mark
 * when there are none.
 */
@Composable
fun FitIssuesIndicator(fit: Fit) {
    // Recomputed on every recomposition against the tournament rules currently in use.
    val issues = fitIssues(fit, tournamentRulesInUse)
    val displayedIssuesCount = remember { mutableStateOf(0) }
    // The displayed count is separate state, handed to IssueCountUpdater in an effect keyed on the
    // messages, so the effect restarts only when the messages change.
    LaunchedEffect(issues.map { it.warningMessage }) { IssueCountUpdater(issues, displayedIssuesCount).update() }
    val editActions = fitEditorEditActions(fit, localFitEditorUndoRedoQueue.current)
    var expanded by remember { mutableStateOf(false) }
    // A fix that shows its own UI. It stays set until that UI calls back, which clears it (see the
    // end of the box).
    var shownFix by remember { mutableStateOf<FitIssue.Fix.EmitUi?>(null) }
    Box(Modifier.testTag(TestTags.FitEditor.Issues)) {
        // Exactly one of the two blocks is visible at a time, depending on whether the list is
        // empty.
        AnimatedVisibility(visible = issues.isNotEmpty()) {
            Row(
                modifier = Modifier
                    .clickable { expanded = true }
                    .tooltip(FitIssuesMessage(issues).message(), placement = EasyTooltipPlacement.Element())
                    .padding(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icons.Warning()
                IssueCountText(displayedIssuesCount).Content()
            }
        }
        AnimatedVisibility(visible = issues.isEmpty()) {
            with(FitOkTooltipContent(EasyTooltipPlacement.Element())) { Content() }
        }
        // The menu also needs a non-empty list, so it is hidden if the last issue goes away while
        // it is open.
        DropdownMenu(expanded = expanded && issues.isNotEmpty(), onDismissRequest = { expanded = false }) {
            for (issue in issues) {
                Text(issue.warningMessage, Modifier.padding(horizontal = 16.dp, vertical = 4.dp), style = IxlavikTheme.textStyles.caption)
                for (fix in issue.fixes) {
                    // The menu closes first. An EditFit fix goes through the undo queue, so it can
                    // be undone, and a provider that returns null changes nothing.
                    DropdownMenuItem(
                        onClick = {
                            expanded = false
                            when (val action = fix.action) {
                                is FitIssue.Fix.EditFit -> editActions.performEdit(action.editingActionProvider()) { }
                                is FitIssue.Fix.EmitUi -> shownFix = action
                                null -> Unit
                            }
                        },
                    ) {
                        Text(fix.text)
                    }
                }
            }
        }
        // Shows the chosen fix's UI and passes it a callback that clears the fix when the UI is
        // done.
        shownFix?.ui?.invoke { shownFix = null }
    }
}
