/*
 * Holds stored ECM graph options; kotlinx fills any missing key from its default.
 */
package ixlavik

import eve.data.SensorType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Virtual target fields serialize under vt-prefixed names, and the sensor type defaults to the
 * first SensorType entry.
 */
@Serializable
data class StoredEcmGraphSettings(
    var includeDrones: Boolean = true,
    var showChanceToJam: Boolean = true,
    @Serializable(with = SensorTypeSerializer::class)
    @SerialName("vtSensorType") var virtualTargetSensorType: SensorType = SensorType.entries.first(),
    @SerialName("vtSensorStrength") var virtualTargetSensorStrength: Double = 25.0,
)
