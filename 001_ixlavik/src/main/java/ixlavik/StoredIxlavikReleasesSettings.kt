package ixlavik

import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive

/**
 * Release lanes, from the most stable to the least.
 */
enum class ReleaseType(val id: String) {
    /**
     * The ids are the keys of StoredIxlavikReleasesSettings.latestReleaseVersionCode.
     */
    Stable("stable"),
    Beta("beta"),
}

class ReleaseInfo(json: JsonObject) {
    /**
     * Required: a missing versionCode throws while loading.
     */
    val versionCode: Int = json.getValue("versionCode").jsonPrimitive.int
    /**
     * Optional ISO date (yyyy-MM-dd), taken as the start of that day in the system time zone.
     */
    val date: Date? = json["date"]?.jsonPrimitive?.content
        ?.let { Date.from(LocalDate.parse(it).atStartOfDay(ZoneId.systemDefault()).toInstant()) }
}

// Every release is read here, so that a malformed one fails while loading
class IxlavikReleases(json: JsonObject) {
    private val releaseInfoByType = ReleaseType.entries.associateWith { json.releaseInfo(it) }

    operator fun get(type: ReleaseType): ReleaseInfo? = releaseInfoByType[type]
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
