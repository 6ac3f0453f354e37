/*
 * Base class for every item the engine computes. It creates one AttributeProperty per attribute on
 * first request and keeps it in a concurrent map, so repeated lookups return the same object. The
 * engine drives each item in a fixed cycle. invalidate resets base values and the pending modifier
 * list, then modifiers are added. publish then publishes each property and exposes the item's
 * outgoing modifiers to appliedEffectsByTargetProperty.
 */
package ixlavik.fitting

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import eve.data.Attribute
import eve.data.Attributes
import eve.data.EveItemType
import java.util.concurrent.ConcurrentHashMap

@Stable
abstract class EveItem<T : EveItemType>(val attributes: Attributes, val type: T) {
    val name: String get() = type.name

    var illegalFittingReason: String? by mutableStateOf(null)
        internal set

    private val properties = ConcurrentHashMap<Attribute<*>, AttributeProperty<*>>()

    internal var pendingModifiers = ArrayList<PropertyModifier>()
    private var outgoingModifiers by mutableStateOf(emptyList<PropertyModifier>())

    internal open fun baseValueOf(attribute: Attribute<*>): Double = type.attributeValues.getDoubleValue(attribute)

    @Suppress("UNCHECKED_CAST")
    fun <V> property(attribute: Attribute<V>): AttributeProperty<V> =
        properties.getOrPut(attribute) { AttributeProperty(this, attribute) } as AttributeProperty<V>

    /**
     * Returns null only if the type lacks the attribute and no property has been created for it
     * yet. Once property() has created one, it is returned here too.
     */
    fun <V> propertyOrNull(attribute: Attribute<V>): AttributeProperty<V>? =
        if (type.hasAttribute(attribute) || properties.containsKey(attribute)) property(attribute) else null

    internal fun invalidate() {
        pendingModifiers = ArrayList()
        for (property in properties.values) {
            property.baseValue = baseValueOf(property.attribute)
            property.invalidate()
        }
    }

    internal fun publish() {
        properties.values.forEach { it.publish() }
        // Assigns only when the list differs, which avoids a state write on every publish.
        if (outgoingModifiers != pendingModifiers) outgoingModifiers = pendingModifiers
    }

    /**
     * Takes each distinct property this item modifies. It keeps only the applied effects whose
     * source is this very item and drops properties left with none.
     */
    fun appliedEffectsByTargetProperty(): Map<AttributeProperty<*>, Collection<AppliedEffect>> =
        outgoingModifiers.map { it.modifiedProperty }.distinct()
            .associateWith { property -> property.appliedEffects.filter { it.source === this } }
            .filterValues { it.isNotEmpty() }

    override fun toString() = name
}

interface FitItem {
    val fit: Fit
}

@Stable
class EnabledState(enabled: Boolean = true) {
    var enabled by mutableStateOf(enabled)
        internal set
}

interface FitItemWithEnabledState : FitItem {
    val enabledState: EnabledState
}
