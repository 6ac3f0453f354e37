/*
 * Adds an item to a list unless the item is null.
 */
package ixlavik.utils

fun <T : Any> addNotNull(list: MutableList<T>, item: T?) {
    if (item != null)
        list.add(item)
}
