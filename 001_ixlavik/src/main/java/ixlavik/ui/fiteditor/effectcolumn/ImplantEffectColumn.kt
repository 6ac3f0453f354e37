/*
 * Picks the effect text and tooltip that the fit editor's effect column shows for one implant, or
 * null when the implant's type matches no known family. displayedImplantEffect builds a single
 * ImplantInfo from the fit, the implant's applied effects grouped by target property, and the
 * implant itself. It then tests the implant type against a long chain of predicates on the shared
 * eveData. The first predicate that matches decides which effect sources that info is asked to
 * report. Most branches call withMergedMainSource; the rest call withoutMainSource, usually with a
 * message string passed ahead of the sources.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.typeid.*
import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.fitting.Implant
import ixlavik.ui.widgets.TextAndTooltip

/**
 * Wraps the ImplantInfo constructor so the applied effects are always looked up on the same
 * implant that is passed in; displayedImplantEffect calls it once per call.
 */
@Composable
private fun implantInfo(fit: Fit, implant: Implant) =
	ImplantInfo(fit, implant.appliedEffectsByTargetProperty(), implant)

/**
 * Returns whatever the matched ImplantInfo method produces, or null from the else branch, so the
 * caller must handle a missing value for unrecognised implants.
 */
@Composable
fun displayedImplantEffect(fit: Fit, implant: Implant): TextAndTooltip? {
	val type = implant.type
	// Built before any predicate runs, so the effects lookup happens even for types that end in
	// the else branch; every branch below reads this same instance.
	val info = implantInfo(fit, implant)
	// Read once here so that every predicate in the chain asks the same data object.
	val eveData = IxlavikContext.eveData

	// A subject-less when tests each condition from top to bottom and stops at the first true one.
	// If a type ever satisfied two predicates, the earlier branch would win, so moving a branch
	// can change the result. For example, a hull-upgrades implant fails the four tests above it
	// and returns withMergedMainSource(ARMOR_HP).
	return when {
		// --- Armor Repairer / Structure Repairer ---
		eveData.isRepairSystemsImplant(type) ||
				eveData.isNumonFamilyHeirloomImplant(type) ->
			info.withoutMainSource(
				"No armor or structure repairers fitted",
				CommonEffectSources.ARMOR_REPAIRER_DURATION,
				CommonEffectSources.STRUCTURE_REPAIRER_DURATION,
			)

		// Most branches pass a single source to withMergedMainSource. The difference from
		// withoutMainSource lies inside ImplantInfo, so choose between them by what that class
		// does, not by this file.
		eveData.isRemoteArmorRepairSystemsImplant(type) ->
			info.withMergedMainSource(CommonEffectSources.REMOTE_ARMOR_REPAIRER_CAPACITOR_NEED)

		eveData.isMechanicImplant(type) ->
			info.withMergedMainSource(CommonEffectSources.STRUCTURE_HP)

		eveData.isRepairProficiencyImplant(type) ->
			info.withMergedMainSource(CommonEffectSources.ARMOR_REPAIR_AMOUNT)

		eveData.isHullUpgradesImplant(type) ->
			info.withMergedMainSource(CommonEffectSources.ARMOR_HP)

		// This is one of the few branches with two sources, both armor related, passed in the
		// order hit points first and then repair amount.
		eveData.isImperialNavyNobleImplant(type) ->
			info.withMergedMainSource(
				CommonEffectSources.ARMOR_HP,
				CommonEffectSources.ARMOR_REPAIR_AMOUNT
			)

		// --- Drone ---
		eveData.isDroneNavigationImplant(type) ->
			info.withMergedMainSource(CommonEffectSources.DRONE_SPEED)

		// The Goliath and Hawkmoth branches pass the same two drone sources in opposite orders.
		// Keep each order as written, because any meaning the order carries is decided inside
		// withMergedMainSource.
		eveData.isGoliathDroneTunerImplant(type) ->
			info.withMergedMainSource(
				CommonEffectSources.DRONE_DURABILITY,
				CommonEffectSources.DRONE_SPEED,
			)

		eveData.isHawkmothDroneTunerImplant(type) ->
			info.withMergedMainSource(
				CommonEffectSources.DRONE_SPEED,
				CommonEffectSources.DRONE_DURABILITY,
			)

		eveData.isDroneSharpshootingImplant(type) ->
			info.withMergedMainSource(CommonEffectSources.DRONE_OPTIMAL_RANGE)

		eveData.isRepairDroneOperationImplant(type) ->
			info.withMergedMainSource(CommonEffectSources.DRONE_REPAIR_AMOUNT)

		// The Bumblebee and Yellowjacket branches also use the same pair of sources, durability
		// and damage multiplier, in swapped order.
		eveData.isBumblebeeDroneTunerImplant(type) ->
			info.withMergedMainSource(
				CommonEffectSources.DRONE_DURABILITY,
				CommonEffectSources.DRONE_DAMAGE_MULTIPLIER,
			)

		eveData.isYellowjacketDroneTunerImplant(type) ->
			info.withMergedMainSource(
				CommonEffectSources.DRONE_DAMAGE_MULTIPLIER,
				CommonEffectSources.DRONE_DURABILITY,
			)

		eveData.isDroneDurabilityImplant(type) ->
			info.withMergedMainSource(CommonEffectSources.DRONE_DURABILITY)

		// --- Electronic Warfare ---
		eveData.isStasisWebifierImplant(type) ->
			info.withMergedMainSource(CommonEffectSources.STASIS_WEBIFIER_RANGE)

		// This implant covers two module kinds, so it goes through withoutMainSource with a
		// message naming both kinds, followed by one range source for each kind.
		eveData.isEntanglementOptimizerImplant(type) ->
			info.withoutMainSource(
				"No warp scramblers or stasis webifiers fitted",
				CommonEffectSources.WARP_SCRAMBLER_RANGE,
				CommonEffectSources.STASIS_WEBIFIER_RANGE,
			)

		// Several electronic warfare and capacitor sources come from ImplantEffectSources rather
		// than CommonEffectSources, so new sources may need adding to either holder.
		eveData.isPropulsionJammingImplant(type) ->
			info.withMergedMainSource(ImplantEffectSources.PROPULSION_JAMMING_CAPACITOR_NEED)

		// The ECM message names two module kinds, matching the two capacitor-need sources listed
		// after it.
		eveData.isElectronicWarfareImplant(type) ->
			info.withoutMainSource(
				"No ECM or ECM burst modules fitted",
				CommonEffectSources.ECM_CAPACITOR_NEED,
				CommonEffectSources.BURST_JAMMER_CAPACITOR_NEED,
			)

		eveData.isSensorLinkingImplant(type) ->
			info.withMergedMainSource(ImplantEffectSources.SENSOR_LINKING_CAPACITOR_NEED)

		eveData.isTargetPaintingImplant(type) ->
			info.withMergedMainSource(ImplantEffectSources.TARGET_PAINTING_CAPACITOR_NEED)

		eveData.isWeaponDisruptionImplant(type) ->
			info.withMergedMainSource(ImplantEffectSources.WEAPON_DISRUPTION_CAPACITOR_NEED)

		// --- Capacitor ---
		eveData.isCapacitorSystemsOperationImplant(type) ->
			info.withMergedMainSource(CommonEffectSources.CAPACITOR_RECHARGE_TIME)

		// Only power output is listed here, even though the call is split over several lines.
		eveData.isPowerGridManagementImplant(type) ->
			info.withMergedMainSource(
				CommonEffectSources.POWER_OUTPUT,
			)

		eveData.isCpuManagementImplant(type) ->
			info.withMergedMainSource(
				CommonEffectSources.CPU_OUTPUT,
			)

		eveData.isElectronicsUpgradesImplant(type) ->
			info.withMergedMainSource(CommonEffectSources.ELECTRONICS_UPGRADES_CPU_NEED)

		eveData.isCapacitorEmissionSystemsImplant(type) ->
			info.withMergedMainSource(CommonEffectSources.CAPACITOR_EMISSION_CAPACITOR_NEED)

		eveData.isEnergyGridUpgradesImplant(type) ->
			info.withMergedMainSource(ImplantEffectSources.ENERGY_GRID_UPGRADES_CPU_NEED)

		eveData.isEnergyPulseWeaponsImplant(type) ->
			info.withMergedMainSource(ImplantEffectSources.SMARTBOMB_DURATION)

		eveData.isCapacitorManagementImplant(type) ->
			info.withMergedMainSource(CommonEffectSources.CAPACITOR_CAPACITY)

		// --- Turrets ---
		eveData.isSmallProjectileTurretImplant(type) ->
			info.withMergedMainSource(ImplantEffectSources.SMALL_PROJECTILE_WEAPONS_DAMAGE)

		eveData.isSmallEnergyTurretImplant(type) ->
			info.withMergedMainSource(ImplantEffectSources.SMALL_ENERGY_WEAPONS_DAMAGE)

		eveData.isSmallHybridTurretImplant(type) ->
			info.withMergedMainSource(ImplantEffectSources.SMALL_HYBRID_WEAPONS_DAMAGE)

		// An || joins a generic family predicate with a single named implant, so both map to
		// turret tracking speed. The same pattern is used for the rate-of-fire, large-energy,
		// launcher rate-of-fire and navigation branches.
		eveData.isMotionPredictionTurretImplant(type) ||
				eveData.isOgdinsEyeCoordinationEnhancerImplant(type) ->
			info.withMergedMainSource(CommonEffectSources.TURRET_TRACKING_SPEED)

		eveData.isControlledBurstsImplant(type) ->
			info.withMergedMainSource(CommonEffectSources.TURRET_CAPACITOR_NEED)

		eveData.isTrajectoryAnalysisImplant(type) ->
			info.withMergedMainSource(CommonEffectSources.TURRET_FALLOFF)

		eveData.isMediumProjectileTurretImplant(type) ->
			info.withMergedMainSource(ImplantEffectSources.MEDIUM_PROJECTILE_WEAPONS_DAMAGE)

		eveData.isMediumEnergyTurretImplant(type) ->
			info.withMergedMainSource(ImplantEffectSources.MEDIUM_ENERGY_WEAPONS_DAMAGE)

		eveData.isMediumHybridTurretImplant(type) ->
			info.withMergedMainSource(ImplantEffectSources.MEDIUM_HYBRID_WEAPONS_DAMAGE)

		eveData.isSurgicalStrikeImplant(type) ->
			info.withMergedMainSource(CommonEffectSources.TURRET_DAMAGE)

		// The Pashan mindlink predicates sit in turret branches far above the general
		// isMindlinkImplant test. If that test also matched these types, the branches here would
		// still win because they come first.
		eveData.isGunneryImplant(type) ||
				eveData.isPashansTurretCustomizationMindlinkImplant(type) ->
			info.withMergedMainSource(CommonEffectSources.TURRET_RATE_OF_FIRE)

		eveData.isTurretSharpshooterImplant(type) ->
			info.withMergedMainSource(CommonEffectSources.TURRET_OPTIMAL_RANGE)

		eveData.isLargeProjectileTurretImplant(type) ->
			info.withMergedMainSource(ImplantEffectSources.LARGE_PROJECTILE_WEAPONS_DAMAGE)

		// A named mindlink shares the large energy weapons damage source with the generic large
		// energy turret implants.
		eveData.isLargeEnergyTurretImplant(type) ||
				eveData.isPashansTurretHandlingMindlinkImplant(type) ->
			info.withMergedMainSource(ImplantEffectSources.LARGE_ENERGY_WEAPONS_DAMAGE)

		eveData.isLargeHybridTurretImplant(type) ->
			info.withMergedMainSource(ImplantEffectSources.LARGE_HYBRID_WEAPONS_DAMAGE)

		eveData.isWeaponUpgradesImplant(type) ->
			info.withMergedMainSource(CommonEffectSources.TURRET_CPU_NEED)

		// --- Missiles ---
		eveData.isXlTorpedoSharpshooterImplant(type) ->
			info.withMergedMainSource(ImplantEffectSources.XL_TORPEDO_DAMAGE)

		eveData.isLauncherCpuEfficiencyImplant(type) ->
			info.withMergedMainSource(CommonEffectSources.MISSILE_LAUNCHER_CPU_NEED)

		eveData.isCruiseMissilesImplant(type) ->
			info.withMergedMainSource(ImplantEffectSources.CRUISE_MISSILE_DAMAGE)

		eveData.isTorpedoesImplant(type) ->
			info.withMergedMainSource(ImplantEffectSources.TORPEDO_DAMAGE)

		eveData.isMissileBombardmentImplant(type) ->
			info.withMergedMainSource(CommonEffectSources.MISSILE_FLIGHT_TIME)

		eveData.isMissileProjectionImplant(type) ->
			info.withMergedMainSource(CommonEffectSources.MISSILE_VELOCITY)

		eveData.isHeavyAssaultMissilesImplant(type) ->
			info.withMergedMainSource(ImplantEffectSources.HEAVY_ASSAULT_MISSILE_DAMAGE)

		eveData.isHeavyMissilesImplant(type) ->
			info.withMergedMainSource(ImplantEffectSources.HEAVY_MISSILE_DAMAGE)

		eveData.isGuidedMissilePrecisionImplant(type) ->
			info.withMergedMainSource(CommonEffectSources.MISSILE_EXPLOSION_RADIUS)

		eveData.isDefenderMissilesImplant(type) ->
			info.withMergedMainSource(ImplantEffectSources.DEFENDER_MISSILE_VELOCITY)

		eveData.isTargetNavigationPredictionImplant(type) ->
			info.withMergedMainSource(CommonEffectSources.MISSILE_EXPLOSION_VELOCITY)

		eveData.isLightMissilesImplant(type) ->
			info.withMergedMainSource(ImplantEffectSources.LIGHT_MISSILE_DAMAGE)

		eveData.isRocketsImplant(type) ->
			info.withMergedMainSource(ImplantEffectSources.ROCKET_DAMAGE)

		// The Whelan Machorin branch, like the Pashan ones, is placed ahead of the general
		// mindlink test and so is decided here.
		eveData.isRapidLaunchImplant(type) ||
				eveData.isWhelanMachorinsBallisticSmartlinkImplant(type) ->
			info.withMergedMainSource(CommonEffectSources.MISSILE_LAUNCHER_RATE_OF_FIRE)

		eveData.isAutoTargetingExplosionRadiusImplant(type) ->
			info.withMergedMainSource(ImplantEffectSources.AUTO_TARGETING_MISSILES_EXPLOSION_RADIUS)

		// --- Navigation ---
		eveData.isAccelerationControlImplant(type) ||
				eveData.isZorsCustomNavigationHyperLinkImplant(type) ->
			info.withMergedMainSource(ImplantEffectSources.PROPMOD_SPEED_FACTOR_BONUS)

		// Acceleration control and afterburner are separate branches. One reports the propulsion
		// speed-factor bonus and the other afterburner duration, each joined with its own Zor
		// implant.
		eveData.isAfterburnerImplant(type) ||
				eveData.isZorsCustomNavigationLinkImplant(type) ->
			info.withMergedMainSource(ImplantEffectSources.AFTERBURNER_DURATION)

		eveData.isNavigationImplant(type) ||
				eveData.isShaqilsSpeedEnhancerImplant(type) ->
			info.withMergedMainSource(CommonEffectSources.MAX_VELOCITY)

		eveData.isWarpDriveOperationImplant(type) ->
			info.withMergedMainSource(CommonEffectSources.WARP_CAPACITOR_NEED)

		eveData.isWarpDriveSpeedImplant(type) ->
			info.withMergedMainSource(CommonEffectSources.WARP_SPEED)

		eveData.isEvasiveManeuveringImplant(type) ->
			info.withMergedMainSource(CommonEffectSources.INERTIA_MODIFIER)

		eveData.isFuelConservationImplant(type) ->
			info.withMergedMainSource(ImplantEffectSources.AFTERBURNER_CAPACITOR_NEED)

		eveData.isHighSpeedManeuveringImplant(type) ->
			info.withMergedMainSource(ImplantEffectSources.MICROWARPDRIVE_CAPACITOR_NEED)

		// --- Scanning ---
		eveData.isAstrometricPinpointingImplant(type) ->
			info.withMergedMainSource(CommonEffectSources.SCAN_DEVIATION_EFFECT)

		eveData.isAstrometricAcquisitionImplant(type) ->
			info.withMergedMainSource(CommonEffectSources.SCAN_TIME_EFFECT)

		eveData.isAstrometricRangefindingImplant(type) ->
			info.withMergedMainSource(CommonEffectSources.SCAN_SENSOR_STRENGTH_EFFECT)

		// --- Hacking / Archaeology ---
		eveData.isNetIntrusionImplant(type) ->
			info.withoutMainSource(
				"No data analyzers fitted",
				CommonEffectSources.DATA_ANALYSER_VIRUS_STRENGTH,
				CommonEffectSources.DATA_ANALYZER_VIRUS_COHERENCE,
				CommonEffectSources.DATA_ANALYZER_ACCESS_DIFFICULTY_BONUS,
			)

		// Archaeology and hacking each merge two analyzer sources, coherence and access
		// difficulty. The net intrusion branch above uses withoutMainSource with three data
		// analyzer sources instead.
		eveData.isArchaeologyImplant(type) ->
			info.withMergedMainSource(
				CommonEffectSources.RELIC_ANALYZER_VIRUS_COHERENCE,
				CommonEffectSources.RELIC_ANALYZER_ACCESS_DIFFICULTY_BONUS,
			)

		eveData.isHackingImplant(type) ->
			info.withMergedMainSource(
				CommonEffectSources.DATA_ANALYZER_VIRUS_COHERENCE,
				CommonEffectSources.DATA_ANALYZER_ACCESS_DIFFICULTY_BONUS,
			)

		// --- Salvaging ---
		eveData.isSalvagingImplant(type) ->
			info.withMergedMainSource(CommonEffectSources.SALVAGER_ACCESS_DIFFICULTY_BONUS)

		// This branch lists three sources that span salvagers and both analyzer kinds, and its
		// message names all of these modules together.
		eveData.isEnvironmentalAnalysisImplant(type) ->
			info.withoutMainSource(
				"No salvagers or data/relic analyzers fitted",
				ImplantEffectSources.SALVAGER_CYCLE_DURATION,
				ImplantEffectSources.DATA_AND_RELIC_ANALYZER_CYCLE_DURATION,
				ImplantEffectSources.DATA_AND_RELIC_ANALYZER_VIRUS_COHERENCE,
			)

		// Shield
		eveData.isShieldUpgradesImplant(type) ->
			info.withMergedMainSource(CommonEffectSources.SHIELD_UPGRADES_POWER_NEED)

		// This is the only withoutMainSource call in this chain that passes no message string, and
		// it goes straight to the two shield sources.
		eveData.isSanshaModifiedGnomeImplant(type) ->
			info.withoutMainSource(CommonEffectSources.SHIELD_HP, CommonEffectSources.SHIELD_RECHARGE_TIME)

		// The shield hit-point source appears both here and in the Sansha branch above. Which one
		// applies depends only on which predicate matches first.
		eveData.isShieldManagementImplant(type) ->
			info.withMergedMainSource(CommonEffectSources.SHIELD_HP)

		eveData.isShieldEmissionSystemsImplant(type) ->
			info.withMergedMainSource(ImplantEffectSources.SHIELD_EMISSION_CAPACITOR_NEED)

		eveData.isShieldOperationImplant(type) ->
			info.withMergedMainSource(CommonEffectSources.SHIELD_RECHARGE_TIME)

		eveData.isSignatureAnalysisImplant(type) ->
			info.withMergedMainSource(CommonEffectSources.SCAN_RESOLUTION)

		// After the targeting branches, the mindlink test comes next and reports four
		// command-burst bonus sources through withoutMainSource. Anything that matches none of the
		// predicates falls to the else branch and returns null.
		eveData.isLongRangeTargetingImplant(type) ->
			info.withMergedMainSource(CommonEffectSources.TARGETING_RANGE)

		// --- Mindlinks ---
		eveData.isMindlinkImplant(type) ->
			info.withoutMainSource(
				"No relevant command bursts fitted",
				ImplantEffectSources.MINDLINK_SHIELD_BONUS,
				ImplantEffectSources.MINDLINK_ARMOR_BONUS,
				ImplantEffectSources.MINDLINK_SKIRMISH_BONUS,
				ImplantEffectSources.MINDLINK_INFORMATION_BONUS,
			)

		else -> null
	}
}
