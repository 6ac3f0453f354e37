/*
 * Stores one value per enum constant in an array indexed by ordinal. valueByEnum fills the array
 * by calling init on each constant in declaration order, and equality, hashing and toString all
 * work on the array contents.
 */
package eve.data.utils

class ValueByEnum<K : Enum<K>, out V>(private val array: Array<out V>) {
    operator fun get(key: K): V = array[key.ordinal]

    val values: List<V> get() = array.asList()

    override fun equals(other: Any?) = other is ValueByEnum<*, *> && array.contentEquals(other.array)

    override fun hashCode() = array.contentHashCode()

    override fun toString() = array.contentToString()
}

@Suppress("UNCHECKED_CAST")
inline fun <reified K : Enum<K>, V> valueByEnum(init: (K) -> V): ValueByEnum<K, V> =
    ValueByEnum(enumValues<K>().map(init).toTypedArray<Any?>() as Array<V>)
