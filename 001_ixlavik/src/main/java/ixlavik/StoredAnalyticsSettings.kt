/*
 * Persists analytics settings: a random client ID and a mutable consent state that starts
 * undecided.
 */
package ixlavik

import kotlin.uuid.Uuid
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoded input lacks clientId, the default runs and generates a fresh random ID.
 */
@Serializable
data class StoredAnalyticsSettings(
    @SerialName("clientId")
    val clientId: String = Uuid.random().toString(),
    @SerialName("consent")
    var consent: AnalyticsConsent = AnalyticsConsent.Undecided,
)
