/*
 * Serializable named event with string parameters, one of the events listed in an EventPayload.
 */
package ixlavik

import kotlinx.serialization.Serializable

@Serializable
data class EventParam(val name: String, val params: Map<String,String>)
