/*
 * Serializable settings for the graphs window. Besides the bounds inherited from
 * StoredWindowSettings, it holds one nested settings object per graph kind. Each of these is a
 * data class whose fields are mutable and all have defaults, so a missing field reads as its
 * default and the objects are edited in place.
 */
package ixlavik

import kotlinx.serialization.Serializable

@Serializable
class StoredGraphSettings : StoredWindowSettings() {
    /**
     * The nested objects are vals created with their defaults, so each one is always present and
     * changes go through its var fields.
     */
    val damage = StoredDamageGraphSettings()
    val remoteRepairs = StoredRemoteRepairsGraphSettings()
    val neutralization = StoredNeutralizationGraphSettings()
    val ecm = StoredEcmGraphSettings()
    val webification = StoredWebificationGraphSettings()
    val targetRangeDampening = StoredTargetRangeDampeningGraphSettings()
    val scanResDampening = StoredScanResDampeningGraphSettings()
    val turretRangeDisruption = StoredTurretRangeDisruptionGraphSettings()
    val targetPainting = StoredTargetPaintingGraphSettings()
    val lockTime = StoredLockTimeGraphSettings()
    val genericEffect = StoredGenericEffectGraphSettings()
}

/**
 * Damage defaults: loaded ammo only, drones included, wrecking shots and volley off, and a virtual
 * target with a signature radius of 125 and a max velocity of 0.
 */
@Serializable
data class StoredDamageGraphSettings(
    var showVolley: Boolean = false,
    var includeDrones: Boolean = true,
    var includeWreckingShots: Boolean = false,
    var ammoSelection: AmmoSelection = AmmoSelection.Loaded,
    var virtuaTargetSignatureRadius: Double = 125.0,
    var virtualTargetMaxVelocity: Double = 0.0,
) {
    enum class AmmoSelection { Loaded, All }
}

/**
 * Each single-flag class below says whether the drones of its effect are included, true by
 * default.
 */
@Serializable
data class StoredRemoteRepairsGraphSettings(var includeRepairBots: Boolean = true)

@Serializable
data class StoredWebificationGraphSettings(var includeWebDrones: Boolean = true)

@Serializable
data class StoredTargetRangeDampeningGraphSettings(var includeTargetingRangeDampeningDrones: Boolean = true)

@Serializable
data class StoredScanResDampeningGraphSettings(var includeScanResolutionDampeningDrones: Boolean = true)

@Serializable
data class StoredTurretRangeDisruptionGraphSettings(var includeTurretRangeDisruptingDrones: Boolean = true)

@Serializable
data class StoredTargetPaintingGraphSettings(var includeTargetPaintingDrones: Boolean = true)

@Serializable
data class StoredLockTimeGraphSettings(var virtualFitScanResolution: Double = 300.0)

/**
 * Effect strength in percent, ranges in meters.
 */
@Serializable
data class StoredGenericEffectGraphSettings(
    var effectStrength: Double = 50.0,
    var optimalRange: Double = 10_000.0,
    var falloffRange: Double = 5_000.0,
)
