/*
 * Holds stored item price display options, each taking its default when absent from serialized
 * data.
 */
package ixlavik

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Explicit serial names keep the stored keys fixed if the properties are renamed.
 */
@Serializable
data class StoredEveItemPricesSettings(
    @SerialName("showInFitEditor")
    var showInFitEditor: Boolean = false,
    @SerialName("showInFitEditorSuggestedItems")
    var showInFitEditorSuggestedItems: Boolean = true,
    @SerialName("colorize")
    var colorize: Boolean = true,
)
