package ixlavik.fitting

import eve.data.Attribute

// Attributes the engine reads by name; each must exist in the data file.
@Suppress("UNCHECKED_CAST")
internal fun EveItem<*>.prop(name: String) = property(attributes[name] as Attribute<Double>)

/**
 * Null when the data lacks the attribute, or the item neither has it nor has created it.
 */
@Suppress("UNCHECKED_CAST")
internal fun EveItem<*>.propOrNull(name: String) = (attributes.byNameOrNull(name) as Attribute<Double>?)?.let { propertyOrNull(it) }
