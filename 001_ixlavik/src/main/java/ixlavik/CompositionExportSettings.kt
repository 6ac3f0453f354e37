package ixlavik

import kotlinx.serialization.Serializable

/**
 * Serializable, so property names are the stored keys.
 */
@Serializable
data class CompositionExportOptionSettings(
    val shipCost: Boolean,
    val fitName: Boolean,
    val fits: Boolean,
    val note: Boolean,
    val inactiveShips: Boolean,
)

/**
 * Text templates of a composition export; empty means the built-in text.
 */
@Serializable
data class CompositionExportTemplatesSettings(
    val header: String,
    val ship: String,
    val fit: String,
    val footer: String,
)
