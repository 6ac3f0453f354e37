package ixlavik

import eve.data.SensorType
import kotlinx.serialization.Serializable

/**
 * Missing keys take these defaults; sensor type defaults to first enum entry.
 */
@Serializable
data class StoredEcmGraphSettings(
    var includeDrones: Boolean = true,
    var showChanceToJam: Boolean = true,
    @Serializable(with = SensorTypeSerializer::class)
    var vtSensorType: SensorType = SensorType.entries.first(),
    var vtSensorStrength: Double = 25.0,
)
