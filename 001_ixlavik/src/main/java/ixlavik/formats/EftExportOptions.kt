/*
 * Serializable flags for what an EFT export includes. The serialized keys are the short SerialName
 * names, and every flag defaults to true.
 */
package ixlavik.formats

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EftExportOptions(
    @SerialName("charges") val loadedCharges: Boolean = true,
    @SerialName("implants") val implants: Boolean = true,
    @SerialName("boosters") val boosters: Boolean = true,
    @SerialName("cargo") val cargo: Boolean = true,
    @SerialName("mutation") val mutatedAttributes: Boolean = true,
) {
    companion object {
        /**
         * Equal to EftExportOptions(), with each flag written out.
         */
        val IncludeAll = EftExportOptions(
            loadedCharges = true,
            implants = true,
            boosters = true,
            cargo = true,
            mutatedAttributes = true,
        )
    }
}
