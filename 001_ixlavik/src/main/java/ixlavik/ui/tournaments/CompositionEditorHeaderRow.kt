/*
 * Builds the header row of the composition editor grid as a composable lambda over eight columns:
 * two unlabelled leading cells, then labels for ship, cost, fit, EHP, active tank and DPS.
 */
package ixlavik.ui.tournaments

import androidx.compose.runtime.Composable

import compose.widgets.HeaderRowScope
import compose.widgets.TextCell

import ixlavik.tournaments.DraftCompositionRules
import ixlavik.tournaments.PointsCompositionRules
import ixlavik.tournaments.Tournament

/**
 * Column 3 reads "Cost" under points rules and "Points" under draft rules, and takes the cost
 * column padding modifier.
 */
internal fun compositionEditorHeaderRow(headerRowScope: HeaderRowScope, tournament: Tournament): @Composable () -> Unit =
  {
    headerRowScope.EmptyCell(0)
    headerRowScope.EmptyCell(1)
    headerRowScope.TextCell(2, "Ship")
    headerRowScope.TextCell(
      3,
      when (tournament.rules.compositionRules) {
        is PointsCompositionRules -> "Cost"
        is DraftCompositionRules -> "Points"
      },
      modifier = COST_COLUMN_PADDING_MODIFIER,
    )
    headerRowScope.TextCell(4, "Fit")
    headerRowScope.TextCell(5, "EHP")
    headerRowScope.TextCell(6, "Active Tank")
    headerRowScope.TextCell(7, "DPS")
  }
