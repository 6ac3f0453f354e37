/*
 * Records the items that each affecting item acts on, in one set per affecting item, so repeated
 * associations collapse into one entry.
 */
package ixlavik.fitting

internal class RemoteEffectRemovalInfo {
    private val affectedItemsByAffectingItem = mutableMapOf<EveItem<*>, MutableSet<EveItem<*>>>()

    fun getAffectedItemsByAffectingItem(): Map<EveItem<*>, Set<EveItem<*>>> = affectedItemsByAffectingItem

    fun addAssociation(affectingItem: EveItem<*>, affectedItem: EveItem<*>) {
        affectedItemsByAffectingItem.getOrPut(affectingItem) { mutableSetOf() }.add(affectedItem)
    }
}
