/*
 * Serializable settings that hold EftExportOptions under the serial name eft.
 */
package ixlavik

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ixlavik.formats.EftExportOptions

@Serializable
data class FitExportOptionSettings (
    @SerialName("eft")
    val eftExportOptions: EftExportOptions
)
