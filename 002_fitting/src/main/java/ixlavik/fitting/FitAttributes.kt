package ixlavik.fitting

import eve.data.Attribute
import eve.data.Attributes

// Attributes the engine reads by name; each must exist in the data file.
@Suppress("UNCHECKED_CAST")
internal class FitAttributes(private val attributes: Attributes) {
    private val cache = HashMap<String, Attribute<Double>>()

    operator fun get(name: String): Attribute<Double> =
        synchronized(cache) { cache.getOrPut(name) { attributes[name] as Attribute<Double> } }

    fun orNull(name: String): Attribute<Double>? = attributes.byNameOrNull(name) as Attribute<Double>?
}

internal val EveItem<*>.fa: FitAttributes get() = fitAttributesOf(attributes)

private val fitAttributesByAttributes = java.util.WeakHashMap<Attributes, FitAttributes>()

internal fun fitAttributesOf(attributes: Attributes) =
    synchronized(fitAttributesByAttributes) { fitAttributesByAttributes.getOrPut(attributes) { FitAttributes(attributes) } }

internal fun EveItem<*>.prop(name: String) = property(fa[name])

internal fun EveItem<*>.propOrNull(name: String) = fa.orNull(name)?.let { propertyOrNull(it) }
