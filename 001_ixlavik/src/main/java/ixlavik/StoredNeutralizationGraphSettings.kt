/*
 * Stores two serializable on/off settings, both true unless stored data says otherwise.
 */
package ixlavik

import kotlinx.serialization.Serializable

@Serializable
data class StoredNeutralizationGraphSettings(
    var includeDrones: Boolean = true,
    var includeNosferatus: Boolean = true,
)
