/*
 * Builds a column-scoped composable showing a two-goal weight slider, labelled with balance text
 * computed from the current weight.
 */
package ixlavik.optimizer

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import compose.utils.LocalEnabled

/**
 * Balance score is goal2Scale·w / (goal1Scale·(1−w)), so with equal scales a weight of 0.75 gives
 * 3.
 */
internal fun dualOptimizationGoalContent(
  weight: MutableState<Double>,
  defaultWeight: Double,
  goal1Label: String,
  goal2Label: String,
  balanceText: (score: Double) -> String,
  goal2Scale: Double,
  goal1Scale: Double,
): @Composable ColumnScope.() -> Unit = {
  BiWeightSlider(
      weight, defaultWeight, goal1Label,
      goal2Label, balanceText(goal2Scale * weight.value / (goal1Scale * (1 - weight.value))),
      enabled = LocalEnabled.current
  )
}
