/*
 * Collects lists of property modifiers, modifying and modified property pairs, and activator keys,
 * each keyed by another item together with an optional remote effect, plus a set of outgoing
 * remote effects. Each add method creates the key's list on first use and then appends to it, so
 * entries keep insertion order and duplicates are kept.
 */
package ixlavik.fitting

internal class ItemRemovalInfo {

    /**
     * Data class equality means the same item reached through a different remote effect, or
     * through none, is a separate key.
     */
    data class ItemWithContext(val item: EveItem<*>, val context: RemoteEffect?)

    val propertyModifiersRemovalInfo = mutableMapOf<ItemWithContext, MutableList<PropertyAndModifier>>()
    val modifyingAndModifiedProperties = mutableMapOf<ItemWithContext, MutableList<PropertyPair>>()
    val activatorKeysAndProperties = mutableMapOf<ItemWithContext, MutableList<ActivatorKeyAndProperty>>()

    data class PropertyAndModifier(val property: AttributeProperty<*>, val modifier: PropertyModifier)

    data class PropertyPair(val modifying: AttributeProperty<*>, val modified: AttributeProperty<*>)

    data class ActivatorKeyAndProperty(val activatorKey: Any, val property: AttributeProperty<*>)

    fun addPropertyAndModifier(otherItem: EveItem<*>, context: RemoteEffect?, propertyAndModifier: PropertyAndModifier) {
        propertyModifiersRemovalInfo.getOrPut(ItemWithContext(otherItem, context)) { mutableListOf() }.add(propertyAndModifier)
    }

    fun addModifyingAndModifiedProperty(otherItem: EveItem<*>, context: RemoteEffect?, propertyPair: PropertyPair) {
        modifyingAndModifiedProperties.getOrPut(ItemWithContext(otherItem, context)) { mutableListOf() }.add(propertyPair)
    }

    fun addActivatorKeyAndProperty(otherItem: EveItem<*>, context: RemoteEffect?, activatorKeyAndProperty: ActivatorKeyAndProperty) {
        activatorKeysAndProperties.getOrPut(ItemWithContext(otherItem, context)) { mutableListOf() }.add(activatorKeyAndProperty)
    }

    /**
     * Because this is a set, adding the same remote effect twice records it only once.
     */
    val outgoingRemoteEffects = mutableSetOf<RemoteEffect>()

    fun addOutgoingRemoteEffect(remoteEffect: RemoteEffect) {
        outgoingRemoteEffects.add(remoteEffect)
    }
}
