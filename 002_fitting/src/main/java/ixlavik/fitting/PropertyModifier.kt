package ixlavik.fitting

import eve.data.AttributeModifier
import kotlin.math.absoluteValue
import kotlin.math.pow
import ixlavik.fitting.utils.AppBugException

/**
 * A single modification of one property by another.
 */
class PropertyModifier(
    val operation: AttributeModifier.Operation,
    val modifyingProperty: AttributeProperty<*>,  // the property OF the item (e.g., the 125% damage bonus on a module)
    val modifiedProperty: AttributeProperty<*>,   // the property ON which is modified (e.g., the base missile damage property)
    val attenuatingProperty: AttributeProperty<*>?,
    private val activator: EffectActivator,
    val stackingPenaltyGroup: Int,
    /**
     * Some applications come from a different fit ([RemoteEffect]).
     */
    val contextEffect: RemoteEffect?,
) {
    /**
     * How many times the property modifier is applied.
     *
     * - 1 for single-item modifications (modules, implants, ship, skills, ...)
     * - the item count for item-group modifications (drones!)
     * - negative when it is the item of the group that affects itself
     */
    private var applicationCount: Int

    init {
        with(modifyingProperty.item) {
            applicationCount = when (this) {
                is DroneGroup -> {
                    // A drone group modifying its own property is marked with -1
                    if (this == modifiedProperty.item) -1 else size  // the size of the group
                }

                else -> 1  // modules and charges only apply a single time
            }
        }
    }

    fun setDroneGroupSize(size: Int): Boolean {
        // A self-modifying drone group keeps -1 and reports false; other modifiers take the new
        // size and report true.
        if (applicationCount == -1) {
            return false
        }
        applicationCount = size
        return true
    }

    private val propertyValueRange = modifiedProperty.attribute.propertyRange

    val isActive get() = activator.isActive


    data class Application(val modifyingValue: Double, val newValue: Double,
                           val overwrites: Boolean = false, var stackingIndexIncrease: Int = 1)


    /**
     * @param originalValue base value, or previously result from similar, dependent operations during this
     *  application cycle
     */
    @Suppress("NestedBlockDepth")
    fun apply(originalValue: Double, stackingIndex: Int): Application {
        // The self-modifying marker -1 still counts as one application, so only the magnitude is
        // used.
        val thisApplicationCount = applicationCount.absoluteValue
        val modifyingValue = modifyingValue(stackingIndex, thisApplicationCount)
        val rawNewValue = when (operation) {
            AttributeModifier.Operation.PRE_MULTIPLY, AttributeModifier.Operation.POST_MULTIPLY ->
                originalValue * modifyingValue
            AttributeModifier.Operation.ADD ->
                originalValue + modifyingValue
            AttributeModifier.Operation.SUBTRACT ->
                originalValue - modifyingValue
            AttributeModifier.Operation.ADD_PERCENT ->
                originalValue * (1.0 + modifyingValue / 100.0)
            AttributeModifier.Operation.MULTIPLY_PERCENT ->
                originalValue * modifyingValue / 100.0
            AttributeModifier.Operation.POST_DIVIDE ->
                originalValue / modifyingValue
            AttributeModifier.Operation.SET ->
                modifyingValue

            // Keeps whichever value has the larger magnitude, e.g. original -5 against 3 stays -5.
            AttributeModifier.Operation.SET_MAX_ABS ->
                if (modifyingValue.absoluteValue > originalValue.absoluteValue) modifyingValue else originalValue

            AttributeModifier.Operation.COERCE_AT_LEAST ->
                originalValue.coerceAtLeast(modifyingValue)
            AttributeModifier.Operation.COERCE_AT_MOST ->
                originalValue.coerceAtMost(modifyingValue)

            AttributeModifier.Operation.UNHANDLED ->
                originalValue
        }
        // Clamp into the attribute's allowed range; without a range the raw value is kept.
        val newValue = propertyValueRange?.run { rawNewValue.coerceIn(this) } ?: rawNewValue

        val application = when (operation) {
            AttributeModifier.Operation.SET ->
                Application(modifyingValue, newValue, overwrites = true)

            AttributeModifier.Operation.SET_MAX_ABS ->
                if (modifyingValue.absoluteValue > originalValue.absoluteValue) {
                    Application(modifyingValue, newValue, overwrites = true)
                } else {
                    // The original value won, so this modifier reports no effective modifying
                    // value and does not overwrite.
                    Application(Double.NEGATIVE_INFINITY, newValue, overwrites = false)
                }

            AttributeModifier.Operation.UNHANDLED ->
                Application(Double.NEGATIVE_INFINITY, newValue, overwrites = false)

            else ->
                Application(modifyingValue, newValue)
        }
        // Always replaces the default of 1, so the caller advances the stacking index once per
        // drone, e.g. by 5 for a group of five.
        application.stackingIndexIncrease = thisApplicationCount
        return application
    }

    private fun modifyingValue(stackingIndex: Int, applications: Int): Double {
        // Without an attenuating property the modifying value is used unscaled.
        val attenuatingFactor = attenuatingProperty?.computedValue ?: 1.0
        val singleModifyingValue = modifyingProperty.computedValue * attenuatingFactor

        // A single application without a stacking group needs no combining.
        if (stackingPenaltyGroup == 0 && applications == 1) {
            return singleModifyingValue
        }

        when (operation) {
            AttributeModifier.Operation.ADD, AttributeModifier.Operation.SUBTRACT ->
                return singleModifyingValue * applications

            // Dividing n times equals dividing once by the n-th power, e.g. 2 over 3 drones
            // divides by 8.
            AttributeModifier.Operation.POST_DIVIDE ->
                return singleModifyingValue.pow(applications)

            // Setting the same value several times has the same effect as setting it once.
            AttributeModifier.Operation.SET, AttributeModifier.Operation.SET_MAX_ABS ->
                return singleModifyingValue

            AttributeModifier.Operation.COERCE_AT_LEAST, AttributeModifier.Operation.COERCE_AT_MOST,
            AttributeModifier.Operation.UNHANDLED ->
                return singleModifyingValue

            else -> {
                if (stackingPenaltyGroup == 0) {
                    // Without stacking groups multipliers are simply multiplied.
                    if (operation == AttributeModifier.Operation.PRE_MULTIPLY ||
                        operation == AttributeModifier.Operation.POST_MULTIPLY
                    ) {
                        return singleModifyingValue.pow(applications)
                    }
                    // With multiple applications, sum percentages as if they had the same stacking index.
                    if (operation == AttributeModifier.Operation.ADD_PERCENT) {
                        return singleModifyingValue * applications
                    }
                    if (operation == AttributeModifier.Operation.MULTIPLY_PERCENT) {
                        return 100.0 * (singleModifyingValue / 100.0).pow(applications)
                    }
                }
            }
        }

        // Start from the identity of each combination: 1 for products, 0 for summed percentages,
        // 100 for a product in percent.
        var modifyingValue = when (operation) {
            AttributeModifier.Operation.PRE_MULTIPLY, AttributeModifier.Operation.POST_MULTIPLY -> 1.0
            AttributeModifier.Operation.ADD_PERCENT -> 0.0
            AttributeModifier.Operation.MULTIPLY_PERCENT -> 100.0
            else -> throw AppBugException("Unexpected operation: $operation")
        }

        // Each application takes the next stacking index, so later ones are penalised more.
        repeat(applications) { applicationIndex ->
            val stackingPenaltyFactor = stackingPenaltyFactor(stackingIndex + applicationIndex)
            when (operation) {
                AttributeModifier.Operation.PRE_MULTIPLY, AttributeModifier.Operation.POST_MULTIPLY ->
                    modifyingValue *= 1.0 + (singleModifyingValue - 1.0) * stackingPenaltyFactor

                AttributeModifier.Operation.MULTIPLY_PERCENT ->
                    modifyingValue *= 1.0 + (singleModifyingValue / 100.0 - 1.0) * stackingPenaltyFactor

                // Percentages compound: two 10% bonuses with factor 1 give 10, then 10 + 10 * 1.1
                // = 21, matching 1.1 * 1.1.
                AttributeModifier.Operation.ADD_PERCENT ->
                    modifyingValue +=
                        singleModifyingValue * stackingPenaltyFactor * (1 + modifyingValue / 100.0)

                else -> throw AppBugException("Unexpected operation: $operation")
            }
        }

        return modifyingValue
    }

    /**
     * The result must be recomputed if the modifying value, the attenuating value or the
     * activation state may have changed.
     */
    fun areAllDependenciesClean(dirtySet: Set<AttributeProperty<*>>): Boolean {
        return !dirtySet.contains(modifyingProperty) && !activator.dependsOnAny(dirtySet) &&
            !(attenuatingProperty?.let { dirtySet.contains(it) } ?: false)
    }

    override fun toString(): String {
        return "PropertyModifier(by=${modifyingProperty.name}, op=$operation, count=$applicationCount)"
    }
}
