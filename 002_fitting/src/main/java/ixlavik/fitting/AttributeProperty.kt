/*
 * Computes an item attribute's final value from its base value and the modifiers attached to it,
 * applying operations in a fixed order with stacking penalties. computedValue recomputes lazily
 * after invalidate and caches the result. publish copies the value and its applied effects into
 * Compose state, which doubleValue reads once the fit is published.
 */
package ixlavik.fitting

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import eve.data.Attribute
import eve.data.AttributeModifier.Operation
import kotlin.math.absoluteValue
import kotlin.math.exp

interface EffectActivator {
    val isActive: Boolean
    fun dependsOnAny(properties: Set<AttributeProperty<*>>): Boolean
}

/**
 * Activation depends only on the lambda, so it reports no property dependencies.
 */
internal class Activator(private val condition: () -> Boolean) : EffectActivator {
    override val isActive get() = condition()
    override fun dependsOnAny(properties: Set<AttributeProperty<*>>) = false
}

class AppliedEffect(val modifier: PropertyModifier, val application: PropertyModifier.Application) {
    val operation get() = modifier.operation
    val magnitude get() = application.modifyingValue
    val source: EveItem<*> get() = modifier.modifyingProperty.item
}

// Dogma order: pre-multiplication, additions, post-multiplications and percentages, then assignments.
private val operationOrder = listOf(
    Operation.PRE_MULTIPLY, Operation.ADD, Operation.SUBTRACT, Operation.POST_MULTIPLY, Operation.POST_DIVIDE,
    Operation.ADD_PERCENT, Operation.MULTIPLY_PERCENT, Operation.SET, Operation.SET_MAX_ABS,
    Operation.COERCE_AT_LEAST, Operation.COERCE_AT_MOST, Operation.UNHANDLED
)

@Stable
class AttributeProperty<T> internal constructor(val item: EveItem<*>, val attribute: Attribute<T>) {
    val name: String get() = attribute.name

    var baseValue: Double = item.baseValueOf(attribute)
        internal set

    internal var modifiers = PropertyModifiers()
    // cached holds the last computed value, and dirty forces a recompute on the next read.
    // computing stops re-entry when a modifier's value depends back on this property.
    private var cached = baseValue
    private var dirty = true
    private var computing = false
    private var computedEffects = emptyList<AppliedEffect>()
    private val state = mutableDoubleStateOf(baseValue)

    var appliedEffects: List<AppliedEffect> by mutableStateOf(emptyList())
        private set

    // Requires the owning item to be a FitItem; otherwise the cast throws ClassCastException
    // during construction.
    private val fit = (item as FitItem).fit

    // After publishing, reads come from Compose state, so readers see only published values.
    val doubleValue: Double get() = if (fit.published) state.doubleValue else computedValue

    @Suppress("UNCHECKED_CAST")
    val value: T get() = doubleValue as T

    val computedValue: Double
        get() {
            if (dirty) compute()
            return cached
        }

    // Drops the modifiers along with the cached value, so the modifiers must be attached again
    // before the next read.
    internal fun invalidate() {
        dirty = true
        modifiers = PropertyModifiers()
    }

    // Reading computedValue first brings cached up to date. The effects list is assigned only when
    // it has changed, so an unchanged list causes no state write.
    internal fun publish() {
        computedValue
        state.doubleValue = cached
        if (appliedEffects != computedEffects) appliedEffects = computedEffects
    }

    private fun compute() {
        if (computing) return  // a dependency cycle keeps the previous value
        computing = true
        val effects = ArrayList<AppliedEffect>()
        var value = baseValue
        for (operation in operationOrder) {
            val active = modifiers[operation]?.filter { it.isActive } ?: continue
            for ((group, modifiers) in active.groupBy { it.stackingPenaltyGroup }) {
                // Group 0 means no stacking penalty, so each modifier applies at index 0 in list
                // order.
                if (group == 0) {
                    for (modifier in modifiers) {
                        val application = modifier.apply(value, 0)
                        value = application.newValue
                        effects += AppliedEffect(modifier, application)
                    }
                    continue
                }
                // Bonuses and penalties are penalised in separate chains, the strongest first.
                for (chain in modifiers.groupBy { it.strength() >= 0 }.values) {
                    var stackingIndex = 0
                    // Modifiers apply strongest first, and the stacking index advances by whatever
                    // each application reports. The same modifier therefore weakens as later
                    // positions are reached.
                    for (modifier in chain.sortedByDescending { it.strength().absoluteValue }) {
                        val application = modifier.apply(value, stackingIndex)
                        stackingIndex += application.stackingIndexIncrease
                        value = application.newValue
                        effects += AppliedEffect(modifier, application)
                    }
                }
            }
        }
        // The attribute's range, when it has one, clamps the final value.
        cached = attribute.propertyRange?.let { value.coerceIn(it) } ?: value
        computedEffects = effects
        dirty = false
        computing = false
    }

    override fun toString() = "$name of $item: $doubleValue"
}

/**
 * Converts a modifier into a signed change so that bonuses and penalties can be split and sorted.
 * For example, ADD_PERCENT 10 gives 0.1, POST_MULTIPLY 1.1 gives 0.1, and POST_DIVIDE 2 gives
 * -0.5. An attenuating property, when present, scales the modifying value first.
 */
private fun PropertyModifier.strength(): Double {
    val value = modifyingProperty.computedValue * (attenuatingProperty?.computedValue ?: 1.0)
    return when (operation) {
        Operation.ADD_PERCENT -> value / 100
        Operation.MULTIPLY_PERCENT -> value / 100 - 1
        Operation.PRE_MULTIPLY, Operation.POST_MULTIPLY -> value - 1
        Operation.POST_DIVIDE -> 1 / value - 1
        else -> value
    }
}

/**
 * Index 0 gives 1, index 1 gives about 0.869, and index 2 gives about 0.571.
 */
fun stackingPenaltyFactor(index: Int): Double = exp(-(index / 2.67).let { it * it })

internal fun Iterable<Collection<*>>.sortedCollectionSizes(): List<Int> = map { it.size }.sorted()

fun resistFactor(resonance: Double): Double = 1 / resonance

/**
 * Averages the resonances before inverting, so 0.5 and 0.3 average 0.4 and give 2.5. An empty
 * collection gives NaN.
 */
fun resistFactor(resonances: Collection<AttributeProperty<Double>>): Double =
    resistFactor(resonances.sumOf { it.value } / resonances.size)
