/*
 * Encodes SensorType as a primitive string holding a lowercase name and decodes those names back,
 * rejecting any other string with IllegalArgumentException.
 */
package ixlavik

import eve.data.SensorType

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object SensorTypeSerializer : KSerializer<SensorType> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(
        "ixlavik.SensorTypeSerializer",
        PrimitiveKind.STRING
    )

    override fun serialize(encoder: Encoder, value: SensorType) {
        // This when has no else branch, so it must cover every SensorType; adding a constant
        // breaks compilation until it is mapped here and in deserialize.
        encoder.encodeString(
            when (value) {
                SensorType.RADAR -> "radar"
                SensorType.LADAR -> "ladar"
                SensorType.GRAVIMETRIC -> "gravimetric"
                SensorType.MAGNETOMETRIC -> "magnetometric"
            }
        )
    }

    override fun deserialize(decoder: Decoder): SensorType {
        val value = decoder.decodeString()
        // Matching is exact and case-sensitive: "Radar" or "RADAR" throws.
        return when (value) {
            "magnetometric" -> SensorType.MAGNETOMETRIC
            "ladar" -> SensorType.LADAR
            "radar" -> SensorType.RADAR
            "gravimetric" -> SensorType.GRAVIMETRIC
            else -> throw IllegalArgumentException("Unexpected sensor type: $value")
        }
    }
}
