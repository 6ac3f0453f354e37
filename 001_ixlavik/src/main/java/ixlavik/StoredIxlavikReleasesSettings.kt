package ixlavik

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive

/**
 * Release lanes, from the most stable to the least.
 */
enum class ReleaseType(val id: String) {
    Stable("stable"),
    Beta("beta"),
}

class ReleaseInfo(json: JsonObject) {
    val versionCode: Int = json.getValue("versionCode").jsonPrimitive.int
}

class IxlavikReleases(private val json: JsonObject) {
    operator fun get(type: ReleaseType): ReleaseInfo? = json.releaseInfo(type)
}

/**
 * latestReleaseVersionCode is keyed by ReleaseType.id; 0 means no skipped version.
 */
@Serializable
data class StoredIxlavikReleasesSettings(
    var notifyOnNewRelease: Boolean = true,
    var upgradeLane: ReleaseType = ReleaseType.Stable,
    var latestReleaseVersionCode: Map<String, Int> = emptyMap(),
    var latestSkippedVersionCode: Int = 0,
)
