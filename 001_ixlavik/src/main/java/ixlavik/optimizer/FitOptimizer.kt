package ixlavik.optimizer

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import eve.data.ModuleSlot
import eve.data.ModuleSlotType
import eve.data.ModuleType
import ixlavik.IxlavikContext
import ixlavik.IxlavikSettings
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.Module
import ixlavik.ui.fiteditor.fitEditingAction
import ixlavik.ui.fiteditor.fitEditorUndoRedoQueueOf
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.ln
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * The annealing schedule: each of [concurrentExecutions] chains starts at the top of [tempRange] and
 * multiplies the temperature by [coolingRate] after every [iterationsPerTemperature] moves, until it
 * falls below the bottom of the range. Chain i draws its moves from Random(seed + i).
 */
class SimulatedAnnealingConfig(
    val coolingRate: Double,
    val iterationsPerTemperature: Int,
    val concurrentExecutions: Int,
    val tempRange: ClosedFloatingPointRange<Double>,
    val seed: Long = System.nanoTime(),
) {
    /**
     * A rate in (0, 1) makes the temperature fall on every step and ln(coolingRate) negative. A
     * positive start keeps the logarithm defined.
     */
    init {
        require((coolingRate > 0) && (coolingRate < 1)) { "The cooling rate must be between 0 and 1" }
        require(tempRange.start > 0) { "The temperatures must be positive" }
    }

    /**
     * This is the number of temperature steps times the moves per step. For example, 1.0 down to
     * 0.001 at a rate of 0.9 gives ceil(-6.908 / -0.1054) = 66 steps.
     */
    val iterationsPerExecution: Long =
        ceil(ln(tempRange.start / tempRange.endInclusive) / ln(coolingRate)).toLong().coerceAtLeast(1) * iterationsPerTemperature
}

/**
 * At least one chain, since with none the run would do nothing and the progress total would be 0.
 */
internal fun IxlavikSettings.FitOptimizerSettings.simulatedAnnealingConfig(tempRange: ClosedFloatingPointRange<Double>) =
    SimulatedAnnealingConfig(coolingRate, iterationsPerTemperature, concurrentExecutions.coerceAtLeast(1), tempRange)

// Bounds the memory the remembered evaluations take on ships with many changeable slots
private const val MaxRememberedEvaluations = 200_000

/**
 * A slot the optimizer may change, with the modules (null for none) it may hold.
 */
private class SlotChoices(val slot: ModuleSlot, val current: ModuleType?, val candidates: List<ModuleType?>)

/**
 * Finds, by simulated annealing, the modules for the changeable slots of a fit that maximize the
 * score while keeping the fit legal and within the price limit. The run's progress and the best
 * modules found so far are Compose state.
 */
@Stable
internal class FitOptimizer {
    /**
     * The fraction of the run done, from 0 to 1.
     */
    var progress by mutableStateOf(0.0)
        private set
    var initialScore: Double? by mutableStateOf(null)
        private set
    var bestScore: Double? by mutableStateOf(null)
        private set

    /**
     * The module, or null for none, the best fit found has in each slot the optimizer could change.
     */
    var bestModules: Map<ModuleSlot, ModuleType?>? by mutableStateOf(null)
        private set

    private val engine: FittingEngine get() = IxlavikContext.fits.fittingEngine

    suspend fun optimize(fit: Fit, config: OptimizationConfig, saConfig: SimulatedAnnealingConfig) {
        progress = 0.0
        bestScore = null
        bestModules = null
        initialScore = config.score.eval(fit)
        val reducedConfig = config.reduceToFit(fit)
        // Slots the optimizer may not change are absent from allowedSlotChanges and never get
        // here.
        val slots = reducedConfig.allowedSlotChanges.mapNotNull { (slot, change) ->
            val current = fit.modules.inSlot(slot)?.type
            val candidates = when (change) {
                // null is a candidate here, so the optimizer may also empty the slot.
                AllowedSlotChange.Any -> reducedConfig.fittableNewModulesBySlotType[slot.slotType] + null
                AllowedSlotChange.Variations -> current?.let { type ->
                    IxlavikContext.eveData.moduleTypesByVariationParentTypeId(type.variationParentTypeId)
                        .filter { it in reducedConfig.fittableModuleSetsBySlotType[slot.slotType] } + type
                }.orEmpty()
            }.distinct()
            // Slots whose only candidate is the current module are dropped, since no move could
            // change them.
            if (candidates.any { it != current }) SlotChoices(slot, current, candidates) else null
        }
        // With nothing to change, the run ends at once and bestModules stays null, which keeps
        // Apply disabled.
        if (slots.isEmpty()) {
            progress = 1.0
            return
        }

        val done = AtomicLong()
        // The chains keep coming back to the same modules, so each set is evaluated once
        val evaluations = ConcurrentHashMap<List<ModuleType?>, Pair<Double, Double>>()
        val total = saConfig.iterationsPerExecution * saConfig.concurrentExecutions
        coroutineScope {
            repeat(saConfig.concurrentExecutions) { chain ->
                launch(Dispatchers.Default) {
                    // Each chain works on its own fit of the same ship type, so chains never
                    // change each other's modules.
                    IxlavikContext.fits.withTemporaryFit(fit.ship.type) {
                        // Each chain has its own random stream, and the same seed repeats the same
                        // run.
                        anneal(fit, this, reducedConfig, slots, evaluations, saConfig, Random(saConfig.seed + chain)) { iterations ->
                            progress = done.addAndGet(iterations.toLong()).toDouble() / total
                        }
                    }
                }
            }
        }
    }

    private suspend fun anneal(
        original: Fit,
        fit: Fit,
        config: OptimizationConfig,
        slots: List<SlotChoices>,
        evaluations: MutableMap<List<ModuleType?>, Pair<Double, Double>>,
        saConfig: SimulatedAnnealingConfig,
        random: Random,
        onIterationsDone: (Int) -> Unit,
    ) {
        engine.modifyUnpublished(fit) { copyFit(original, fit) }
        val state = slots.map { it.current }.toTypedArray()
        var score = config.score.eval(fit)
        var violation = violation(fit, config)
        // Only a legal fit, with a violation of 0, is ever offered as the best.
        if (violation == 0.0)
            offerBest(score, slots, state)

        // The modules in the fit: those of the last set this chain evaluated
        val fitted = state.copyOf()
        var temperature = saConfig.tempRange.endInclusive
        // As the temperature falls, worse moves pass less often. A score drop of 0.5 is accepted
        // with probability exp(-0.5) ≈ 0.61 at temperature 1, but exp(-5) ≈ 0.0067 at 0.1.
        while (temperature >= saConfig.tempRange.start) {
            repeat(saConfig.iterationsPerTemperature) {
                // This checks for cancellation on every move, so Cancel stops a chain within one
                // evaluation.
                currentCoroutineContext().ensureActive()
                val index = random.nextInt(slots.size)
                val previous = state[index]
                // The pick always differs from the slot's present module, so every move changes
                // the set.
                state[index] = slots[index].candidates.filter { it != previous }.random(random)
                // The whole map is dropped, not just old entries, so sets seen before are
                // evaluated again.
                if (evaluations.size > MaxRememberedEvaluations) evaluations.clear()
                // toList takes a snapshot, since state keeps changing after this.
                val (newScore, newViolation) = evaluations.getOrPut(state.toList()) {
                    engine.modifyUnpublished(fit) {
                        // After cached lookups the fit can lag several moves behind, so every slot
                        // that differs from fitted is reset, not just the one at index.
                        slots.indices.filter { fitted[it] != state[it] }.forEach { setSlot(fit, slots[it].slot, state[it]) }
                    }
                    state.copyInto(fitted)
                    config.score.eval(fit) to violation(fit, config)
                }
                // An illegal fit is never accepted over a less illegal one; between equally legal
                // fits, the Metropolis rule decides.
                val accept = if (newViolation != violation) newViolation < violation
                    else (newScore >= score) || (random.nextDouble() < exp((newScore - score) / temperature))
                if (accept) {
                    score = newScore
                    violation = newViolation
                    if (violation == 0.0)
                        offerBest(score, slots, state)
                } else {
                    // The fit itself is not reverted here, and fitted keeps track of what it
                    // holds.
                    state[index] = previous
                }
            }
            // Progress moves once per temperature step, not on every move.
            onIterationsDone(saConfig.iterationsPerTemperature)
            temperature *= saConfig.coolingRate
        }
    }

    /**
     * Chains call this from several threads, and the lock keeps bestScore and bestModules from the
     * same set. Ties keep the set found first.
     */
    @Synchronized
    private fun offerBest(score: Double, slots: List<SlotChoices>, state: Array<ModuleType?>) {
        val best = bestScore
        if ((best == null) || (score > best)) {
            bestScore = score
            // associate builds a new map now, since the array keeps changing after this call.
            bestModules = slots.indices.associate { slots[it].slot to state[it] }
        }
    }

    /**
     * Puts the best modules found into [fit], as one edit that can be undone in the fit editor.
     */
    fun applyBestTo(fit: Fit) {
        val best = bestModules ?: return
        // Type, state and charge are taken before the edit, so revert can rebuild each module as
        // it was.
        val original = best.keys.associateWith { fit.modules.inSlot(it) }
            .mapValues { (_, module) -> module?.let { Triple(it.type, it.state, it.loadedCharge?.type) } }
        fitEditorUndoRedoQueueOf(fit).perform(
            fitEditingAction(
                perform = {
                    for ((slot, type) in best) {
                        // Slots already holding the chosen type are left alone and keep their
                        // state and charge.
                        if (fit.modules.inSlot(slot)?.type != type)
                            setSlot(fit, slot, type)
                    }
                },
                revert = {
                    for ((slot, module) in original) {
                        // restored is non-null only when module is, so the !! below holds. A slot
                        // that was empty is just emptied again.
                        val restored = setSlot(fit, slot, module?.first) ?: continue
                        setModuleState(restored, module!!.second)
                        module.third?.let { setCharge(restored, it) }
                    }
                },
            )
        )
    }
}

/**
 * Any module in the slot is removed first. The new module is returned, or null when the slot is
 * left empty.
 */
private fun FittingEngine.ModificationScope.setSlot(fit: Fit, slot: ModuleSlot, type: ModuleType?): Module? {
    if (fit.modules.inSlot(slot) != null)
        removeModule(fit, slot.slotType, slot.index)
    return type?.let { fitModule(fit, it, slot.index) }
}

// Everything of the original that bears on the fit's defenses and fitting
private fun FittingEngine.ModificationScope.copyFit(original: Fit, copy: Fit) {
    original.subsystemByKind?.values?.forEach { setSubsystem(copy, it.type) }
    setTacticalMode(copy, original.tacticalMode?.type)
    for (module in original.modules) {
        val copied = fitModule(copy, module.type, module.slotIndex)
        setModuleState(copied, module.state)
        module.loadedCharge?.let { setCharge(copied, it.type) }
    }
    original.implants.forEach { setImplantEnabled(fitImplant(copy, it.type), it.enabled) }
    original.boosters.forEach { setBoosterEnabled(fitBooster(copy, it.type), it.enabled) }
    original.environments.forEach { addEnvironment(copy, it.type) }
}

/**
 * How far the fit is from being legal: the relative overuse of CPU, powergrid, calibration and the
 * price limit, plus the number of illegal modules. 0 for a legal fit.
 */
private fun violation(fit: Fit, config: OptimizationConfig): Double {
    // Overuse is relative to the total, floored at 1 so a total of 0 doesn't divide by zero, with
    // 1e-6 allowed for rounding. For example, 420 CPU used of 400 gives 0.05.
    fun overuse(used: Double, total: Double) = if (used > total + 1e-6) (used - total) / total.coerceAtLeast(1.0) else 0.0
    val attributes = fit.ship.attributes
    val calibrationUsed = fit.modules.filter { it.slotType == ModuleSlotType.RIG }
        .sumOf { it.type.attributeValues.getDoubleValue(attributes["upgradeCost"]) }
    val calibration = fit.ship.type.attributeValues.getDoubleValue(attributes["upgradeCapacity"])
    // For example, 120 million against a 100 million limit adds 0.2.
    val price = config.pricesAndLimit?.let { (prices, limit) -> overuse(config.variableCost(prices, fit), limit) } ?: 0.0
    // Each illegal module adds a whole 1, more than a typical relative overuse.
    return with(fit.fitting) { overuse(cpu.used, cpu.total) + overuse(power.used, power.total) } +
        overuse(calibrationUsed, calibration) + price + fit.modules.count { it.illegalFittingReason != null }
}
