package ixlavik

import java.io.File
import kotlinx.serialization.Serializable

@Serializable
enum class AnalyticsConsent { Yes, No, Undecided }

/**
 * Keeps the consent in a file of its own, which survives resetting the settings.
 */
fun persistConsent(consent: AnalyticsConsent) {
    // Written as the enum name, so renaming a constant changes what is stored.
    File(USER_FILES_DIR, "analytics-consent").writeText(consent.name)
}
