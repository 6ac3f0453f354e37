/*
 * Serializable client id, keyed client_id, plus the list of events sent with it.
 */
package ixlavik

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EventPayload(@SerialName("client_id") val clientId: String, val events: List<EventParam>) {
    /**
     * Builds a payload holding exactly one event.
     */
    constructor(clientId: String, name: String, params: Map<String, String>): this(clientId, listOf(EventParam(name, params)))
}
