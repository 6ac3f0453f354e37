/*
 * Keeps property modifiers in lists keyed by their operation, so a caller can fetch every modifier
 * of one operation at once. A list is created the first time its operation is added and stays in
 * the map even after it is emptied. MemoryAllocations takes a snapshot of the sizes of the
 * non-empty lists, so memory use can be compared.
 */
package ixlavik.fitting

import eve.data.AttributeModifier

internal class PropertyModifiers {
    private val modifiersByOp = mutableMapOf<AttributeModifier.Operation, MutableList<PropertyModifier>>()

    fun add(propertyModifier: PropertyModifier) {
        modifiersByOp.computeIfAbsent(propertyModifier.operation) { ArrayList(1) }
            .add(propertyModifier)
    }

    fun remove(propertyModifier: PropertyModifier) {
        // getValue throws if no modifier with this operation was ever added, while removing a
        // modifier that is not in an existing list changes nothing.
        modifiersByOp.getValue(propertyModifier.operation).remove(propertyModifier)
    }

    operator fun get(operation: AttributeModifier.Operation): MutableList<PropertyModifier>? =
        modifiersByOp[operation]

    /**
     * Emptied lists stay in the map, so every list is checked; a map with no entries counts as
     * empty.
     */
    fun isEmpty() = modifiersByOp.values.all { it.isEmpty() }

    fun memoryAllocations() = MemoryAllocations(this)


    internal class MemoryAllocations(propertyModifiers: PropertyModifiers) : Comparable<MemoryAllocations> {
        /** The number and size of allocated sub-collections to inspect memory efficiency */
        private val modifierSizes =
            propertyModifiers.modifiersByOp.values.filter { it.isNotEmpty() }.sortedCollectionSizes()

        override fun equals(other: Any?): Boolean {
            if (other !is MemoryAllocations) {
                return false
            }
            return modifierSizes == other.modifierSizes
        }

        override fun hashCode(): Int = modifierSizes.hashCode()

        // Orders first by the number of non-empty lists, then by the first differing size entry:
        // [2] sorts before [1, 3], and [1, 3] sorts before [2, 3].
        override fun compareTo(other: MemoryAllocations): Int {
            val sizeComparison = modifierSizes.size.compareTo(other.modifierSizes.size)
            if (sizeComparison != 0) {
                return sizeComparison
            }
            return modifierSizes.zip(other.modifierSizes).map { it.first.compareTo(it.second) }
                .firstOrNull { it != 0 } ?: 0
        }

        override fun toString(): String {
            return modifierSizes.toString()
        }
    }
}
