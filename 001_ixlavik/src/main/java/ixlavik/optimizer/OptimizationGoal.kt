/*
 * Wraps a score over a `Fit` together with the settings an optimizer reads alongside it: a module
 * filter, whether to offer active-module and RAH inclusion choices, optional extra Compose UI, and
 * a default temp range derived from a fit. The companion holds fixed goals for EHP and resistance,
 * and builds combined goals that blend two goals. Each combined goal creates one mutable balance
 * state. Its score, slider UI and temp range closures all read that state, so moving the slider
 * changes the scores of later evaluations.
 */
package ixlavik.optimizer

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

import eve.data.DamageType
import eve.data.EveData
import eve.data.ModuleType
import eve.data.asHitPoints
import eve.data.toDecimalWithSignificantDigitsAtMost

import kotlin.math.log10
import kotlin.math.pow

import ixlavik.fitting.Fit
import ixlavik.fitting.resistFactor
import ixlavik.utils.weightedAverage

/**
 * `score` is the only thing the optimizer evaluates, through `eval`. `defaultTempRange` is a
 * function of the fit, so each goal can scale its range to the fit it starts from.
 */
internal class OptimizationGoal(
    val name: String,
    val score: (Fit) -> Double,
    val moduleFilter: ((EveData, ModuleType) -> Boolean)? = null,
    val activeModulesInclusionChoice: Boolean = false,
    val rahInclusionChoice: Boolean = false,
    val extraUi: (@Composable ColumnScope.() -> Unit)? = null,
    val defaultTempRange: (Fit) -> ClosedFloatingPointRange<Double>
) : ScoreFunction {

    /**
     * Wraps a fixed range in a lambda that ignores the fit; the resistance goals below use this
     * form.
     */
    constructor(
        name: String,
        score: (Fit) -> Double,
        moduleFilter: ((EveData, ModuleType) -> Boolean)? = null,
        activeModulesInclusionChoice: Boolean = false,
        rahInclusionChoice: Boolean = false,
        extraUi: (@Composable ColumnScope.() -> Unit)? = null,
        defaultTempRange: ClosedFloatingPointRange<Double>
    ) : this(
        name,
        score,
        moduleFilter,
        activeModulesInclusionChoice,
        rahInclusionChoice,
        extraUi,
        { defaultTempRange }
    )

    /**
     * Satisfies `ScoreFunction` by calling `score` directly, with nothing cached.
     */
    override fun eval(fit: Fit) = score(fit)

    /**
     * Returns the display name, which is not unique: the shield and armor resistance goals share
     * their names.
     */
    override fun toString() = name

    companion object {
        /**
         * Getters read the private instances at call time. A stored `val` initialized here would
         * run before the private values further down the companion are assigned, because companion
         * properties initialize in text order.
         */
        val totalEhp: OptimizationGoal
            get() = TotalEhp
        val shieldEhp: OptimizationGoal
            get() = ShieldEhp
        val armorEhp: OptimizationGoal
            get() = ArmorEhp

        val lowestShieldResistance: OptimizationGoal
            get() = LowestShieldResistance
        val lowestArmorResistance: OptimizationGoal
            get() = LowestArmorResistance
        val shieldResistanceFactor: OptimizationGoal
            get() = ShieldResistanceFactor
        val armorResistanceFactor: OptimizationGoal
            get() = ArmorResistanceFactor

        /**
         * For example, `useShieldEhp = true` with `useLowestResistance = false` gives the name
         * "Shield EHP & average resistance", pairing `ShieldEhp` with `ShieldResistanceFactor`.
         */
        fun ehpAndShieldResistance(
            originalFit: Fit,
            useLowestResistance: Boolean,
            useShieldEhp: Boolean
        ): OptimizationGoal {
            return ehpAndResistance(
                originalFit = originalFit,
                name =
                    (if (useShieldEhp) "Shield EHP"
                    else "Total EHP") + " & " +
                    (if (useLowestResistance) "lowest"
                    else "average") + " resistance",
                resistanceGoal =
                    if (useLowestResistance) lowestShieldResistance
                    else shieldResistanceFactor,
                ehpGoal =
                    if (useShieldEhp) shieldEhp
                    else totalEhp
            )
        }

        /**
         * Same as the shield variant, but picks the armor EHP and armor resistance goals.
         */
        fun ehpAndArmorResistance(
            originalFit: Fit,
            useLowestResistance: Boolean,
            useArmorEhp: Boolean
        ): OptimizationGoal {
            return ehpAndResistance(
                originalFit = originalFit,
                name =
                    (if (useArmorEhp) "Armor EHP"
                    else "Total EHP") + " & " +
                    (if (useLowestResistance) "lowest"
                    else "average") + " resistance",
                resistanceGoal =
                    if (useLowestResistance) lowestArmorResistance
                    else armorResistanceFactor,
                ehpGoal =
                    if (useArmorEhp) armorEhp
                    else totalEhp
            )
        }

        /**
         * EHP is always goal 1 and resistance goal 2, so the balance ratio reads as how much
         * resistance factor one unit of EHP is worth.
         */
        private fun ehpAndResistance(
            originalFit: Fit,
            name: String,
            resistanceGoal: OptimizationGoal,
            ehpGoal: OptimizationGoal,
        ): OptimizationGoal {
            return dualOptimizationGoal(
                originalFit = originalFit,
                name = name,
                goal1 = ehpGoal,
                goal1Label = "EHP",
                goal2 = resistanceGoal,
                goal2Label = "Resistance",
                balanceText = { ratio ->
                    when {
                        // The ratio is infinite when the balance is 1, because the `(1 -
                        // balanceFactor)` denominator becomes zero.
                        ratio.isInfinite() -> "EHP only"
                        // A balance of 0 makes the numerator, and so the ratio, zero.
                        ratio == 0.0 -> "Resistance only"
                        else -> {
                            // Rounds the original EHP down to a power of ten for the label. For
                            // example, 45,000 EHP gives log10 ≈ 4.65, truncated to 4, so 10,000 HP
                            // is shown against 10,000 × ratio of resistance factor.
                            val ehpDigits = log10(ehpGoal.score(originalFit)).toInt()
                            val ehpValue = 10.0.pow(ehpDigits)
                            ehpValue.asHitPoints(true) + " = " +
                            toDecimalWithSignificantDigitsAtMost(ehpValue * ratio, 2) +
                            " of resistance factor"
                        }
                    }
                }
            )
        }

        /**
         * Each goal's score is multiplied by the other goal's score on `originalFit`, so on that
         * fit both terms equal goal1Scale × goal2Scale and start on equal footing. `balanceFactor`
         * weights goal 1's term: 1 leaves goal 1 alone, which is why the EHP goal shows "EHP only"
         * there.
         */
        fun dualOptimizationGoal(
            originalFit: Fit,
            name: String,
            goal1: OptimizationGoal,
            goal1Label: String,
            goal2: OptimizationGoal,
            goal2Label: String,
            balanceText: (ratio: Double) -> String,
            defaultWeight: Double = .5,
        ): OptimizationGoal {
            // compute scaling factors for the two goals to get them roughly the same scale
            val goal1Scale = goal1.score(originalFit)
            // The scales are captured once, from `originalFit`. If either goal scores 0 on it, the
            // other goal's term is 0 for every fit.
            val goal2Scale = goal2.score(originalFit)
            // A fresh state is made for each call, so separate combined goals never share a
            // balance.
            val balanceFactorState = mutableStateOf(defaultWeight)
            // The delegate reads the state's current value on every access, including inside the
            // score lambda.
            val balanceFactor by balanceFactorState
            // The temp range bounds use the same cross-scaling as the score. For example, with
            // goal1Scale 50,000 EHP and goal2Scale 2, an EHP start of 500 becomes 1,000 and a
            // resistance start of 0.01 becomes 500 before they are averaged.
            return OptimizationGoal(
                name = name,
                score = { fit ->
                    weightedAverage(goal1.score(fit) * goal2Scale, goal2.score(fit) * goal1Scale, balanceFactor)
                },
                moduleFilter = run {
                    // The combined filter accepts a module if either goal's filter accepts it.
                    val filter1 = goal1.moduleFilter
                    val filter2 = goal2.moduleFilter
                    // If one goal has no filter, the other's filter is used alone; if both are
                    // null, the result is null.
                    when {
                        filter1 == null -> filter2
                        filter2 == null -> filter1
                        else -> { eveData: EveData, moduleType: ModuleType ->
                            filter1(eveData, moduleType) || filter2(eveData, moduleType)
                        }
                    }
                },
                activeModulesInclusionChoice = goal1.activeModulesInclusionChoice || goal2.activeModulesInclusionChoice,
                rahInclusionChoice = goal1.rahInclusionChoice || goal2.rahInclusionChoice,
                extraUi = {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // The label, slider and label boxes split the row width in the ratio 1 :
                        // 2.5 : 1.5.
                        Box(Modifier.weight(1f), contentAlignment=Alignment.CenterStart) {
                            Text(goal1Label)
                        }
                        // The displayed value inverts the change mapping. Position 0 makes `1/it`
                        // infinite and the balance 0; balance 1 maps back to position 1. The
                        // release snap lets the balance reach exactly 0 or 1, which selects the
                        // special texts in `balanceText`.
                        Box(Modifier.weight(2.5f), contentAlignment=Alignment.Center) {
                            // The slider's position b is remapped to the balance 1 /
                            // (defaultWeight * (1/b - 1) + 1), and the thumb shows the position
                            // of the balance. With defaultWeight 0.5, the middle gives 1 / (0.5 *
                            // 1 + 1) ≈ 0.667. On release, balances below 0.02 snap to 0 and
                            // above 0.98 to 1.
                            Slider(
                                modifier = Modifier.fillMaxWidth(),
                                value = (1.0 / ((1/balanceFactor - 1) / defaultWeight + 1)).toFloat(),
                                onValueChange = { balanceFactorState.value = 1.0 / (defaultWeight * (1/it - 1) + 1) },
                                valueRange = 0f..1f,
                                onValueChangeFinished = {
                                    if (balanceFactor < 0.02) balanceFactorState.value = 0.0
                                    else if (balanceFactor > 0.98) balanceFactorState.value = 1.0
                                },
                                colors = SliderDefaults.colors(
                                    thumbColor = MaterialTheme.colorScheme.secondary,
                                    activeTrackColor = MaterialTheme.colorScheme.secondary,
                                    inactiveTrackColor = MaterialTheme.colorScheme.secondaryContainer,
                                )
                            )
                        }
                        // End-aligned so the second label sits at the slider's right end.
                        Box(Modifier.weight(1.5f), contentAlignment=Alignment.CenterEnd) {
                            Text(goal2Label, textAlign=TextAlign.End)
                        }
                    }
                    // How much of goal 2 is worth one unit of goal 1 at the current weight
                    Text(
                        text = balanceText(
                            balanceFactor * goal2Scale / ((1 - balanceFactor) * goal1Scale)
                        ),
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center
                    )
                },
                defaultTempRange = { fit ->
                    val range1 = goal1.defaultTempRange(fit)
                    val range2 = goal2.defaultTempRange(fit)
                    weightedAverage(
                        range1.start * goal2Scale, range2.start * goal1Scale, balanceFactor
                    )..weightedAverage(
                        range1.endInclusive * goal2Scale, range2.endInclusive * goal1Scale, balanceFactor
                    )
                },
            )
        }

        /**
         * One range shared by all resistance goals, since resistance factors do not scale with
         * ship size the way EHP does.
         */
        private val ResistanceOptimizationDefaultTempRange = 0.01..100.0

        /**
         * The range spans two orders of magnitude each way. For example, a base EHP of 20,000
         * gives 200..2,000,000.
         */
        private val TotalEhp = OptimizationGoal(
            name = "Total EHP",
            score = { it.defenses.ehp },
            moduleFilter = ::canImproveEhp,
            activeModulesInclusionChoice = true,
            rahInclusionChoice = true,
            defaultTempRange = { fit ->
                val baseEhp = fit.defenses.ehp
                (baseEhp / 100) .. (baseEhp * 100)
            },
        )

        /**
         * Unlike the total and armor EHP goals, this goal offers no RAH inclusion choice.
         */
        private val ShieldEhp = OptimizationGoal(
            name = "Shield EHP",
            score = { it.defenses.shield.ehp },
            moduleFilter = ::canImproveShieldEhp,
            activeModulesInclusionChoice = true,
            rahInclusionChoice = false,
            defaultTempRange = { fit ->
                val baseEhp = fit.defenses.shield.ehp
                (baseEhp / 100) .. (baseEhp * 100)
            },
        )

        /**
         * Same as the shield form, but scored on armor EHP and with the RAH choice offered.
         */
        private val ArmorEhp = OptimizationGoal(
            name = "Armor EHP",
            score = { it.defenses.armor.ehp },
            moduleFilter = ::canImproveArmorEhp,
            activeModulesInclusionChoice = true,
            rahInclusionChoice = true,
            defaultTempRange = { fit ->
                val baseEhp = fit.defenses.armor.ehp
                (baseEhp / 100) .. (baseEhp * 100)
            },
        )

        /**
         * Applies `resistFactor` to each damage type's shield resonance and keeps the minimum, so
         * only the weakest resistance counts.
         */
        private val LowestShieldResistance = OptimizationGoal(
            name = "Lowest resistance",
            score = { fit -> DamageType.entries.minOf { resistFactor(fit.defenses.shield.resonances[it].value) } },
            moduleFilter = ::canImproveShieldResists,
            activeModulesInclusionChoice = true,
            rahInclusionChoice = false,
            defaultTempRange = ResistanceOptimizationDefaultTempRange,
        )

        /**
         * The armor counterpart of the lowest-resistance goal, with the RAH choice offered.
         */
        private val LowestArmorResistance = OptimizationGoal(
            name = "Lowest resistance",
            score = { fit -> DamageType.entries.minOf { resistFactor(fit.defenses.armor.resonances[it].value) } },
            moduleFilter = ::canImproveArmorResists,
            activeModulesInclusionChoice = true,
            rahInclusionChoice = true,
            defaultTempRange = ResistanceOptimizationDefaultTempRange,
        )

        /**
         * Scores the shield layer's own `resistFactor` instead of taking a per-type minimum.
         */
        private val ShieldResistanceFactor = OptimizationGoal(
            name = "Average resistance",
            score = { fit -> fit.defenses.shield.resistFactor },
            moduleFilter = ::canImproveShieldResists,
            activeModulesInclusionChoice = true,
            rahInclusionChoice = false,
            defaultTempRange = ResistanceOptimizationDefaultTempRange,
        )

        /**
         * The armor counterpart, again with the RAH choice offered.
         */
        private val ArmorResistanceFactor = OptimizationGoal(
            name = "Average resistance",
            score = { fit -> fit.defenses.armor.resistFactor },
            moduleFilter = ::canImproveArmorResists,
            activeModulesInclusionChoice = true,
            rahInclusionChoice = true,
            defaultTempRange = ResistanceOptimizationDefaultTempRange,
        )
    }
}
