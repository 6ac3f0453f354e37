/*
 * Picks, for a booster, which effect sources the fit editor's effect column shows. The booster's
 * applied effects, keyed by target property, are wrapped with the fit and booster in a
 * BoosterInfo. The booster's type is then tested against a chain of type predicates. The first
 * predicate that matches chooses either withMergedMainSource or withoutMainSource on that
 * BoosterInfo, passing the matching source constants. A type that matches no predicate produces no
 * display.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.typeid.isAgencyHardshell
import eve.data.typeid.isAgencyOverclocker
import eve.data.typeid.isAgencyPyrolancea
import eve.data.typeid.isAntipharmakonToxot
import eve.data.typeid.isBluePill
import eve.data.typeid.isCrash
import eve.data.typeid.isDrop
import eve.data.typeid.isExile
import eve.data.typeid.isFrentix
import eve.data.typeid.isMindflood
import eve.data.typeid.isQuafeZeroClassic
import eve.data.typeid.isQuafeZeroGreenApple
import eve.data.typeid.isSoothSayer
import eve.data.typeid.isVeilguard
import eve.data.typeid.isXInstinct
import ixlavik.IxlavikContext
import ixlavik.fitting.Booster
import ixlavik.fitting.Fit
import ixlavik.ui.widgets.TextAndTooltip

/**
 * Returns the text and tooltip describing the effect of the given booster on the fit, or `null` if the booster is
 * not one of the known kinds.
 */
@Composable
fun displayedBoosterEffect(fit: Fit, booster: Booster): TextAndTooltip? {
    // The applied effects are read once here and handed to BoosterInfo, so every branch below
    // draws on the same map.
    val appliedEffects = booster.appliedEffectsByTargetProperty()
    val boosterType = booster.type
    // BoosterInfo is built before the type is known, so each branch only has to choose which
    // sources to pass. For a type that no branch handles, it is discarded.
    val displayedEffectInfo = BoosterInfo(fit, appliedEffects, booster)

    // The three nested run blocks put eveData, BoosterEffectSources and CommonEffectSources in
    // scope as receivers. This lets the unqualified names below, such as SHIELD_BOOST_AMOUNT and
    // DURATION, resolve without prefixes.
    return IxlavikContext.eveData.run {
        BoosterEffectSources.run {
            CommonEffectSources.run {
                // Predicates are tested top to bottom and the first match wins, so a type
                // satisfying two predicates would take the earlier branch.
                when {
                    // The first eight branches share one shape: a leading property, then DURATION
                    // and SIDE_EFFECT_CHANCE, then four further properties. The arguments reach
                    // BoosterInfo in the order listed.
                    boosterType.isBluePill -> displayedEffectInfo.withMergedMainSource(
                        SHIELD_BOOST_AMOUNT,
                        DURATION,
                        SIDE_EFFECT_CHANCE,
                        SHIELD_HP,
                        TURRET_OPTIMAL_RANGE,
                        CAPACITOR_CAPACITY,
                        MISSILE_EXPLOSION_VELOCITY,
                    )
                    // The leading property here is ARMOR_REPAIR_AMOUNT, whereas the Mindflood
                    // branch leads with CAPACITOR_CAPACITY and lists ARMOR_REPAIR_AMOUNT later.
                    boosterType.isExile -> displayedEffectInfo.withMergedMainSource(
                        ARMOR_REPAIR_AMOUNT,
                        DURATION,
                        SIDE_EFFECT_CHANCE,
                        ARMOR_HP,
                        CAPACITOR_CAPACITY,
                        TURRET_TRACKING_SPEED,
                        MISSILE_EXPLOSION_RADIUS
                    )
                    boosterType.isMindflood -> displayedEffectInfo.withMergedMainSource(
                        CAPACITOR_CAPACITY,
                        DURATION,
                        SIDE_EFFECT_CHANCE,
                        ARMOR_REPAIR_AMOUNT,
                        TURRET_OPTIMAL_RANGE,
                        MISSILE_EXPLOSION_RADIUS,
                        SHIELD_BOOST_AMOUNT
                    )
                    boosterType.isXInstinct -> displayedEffectInfo.withMergedMainSource(
                        SIGNATURE_RADIUS,
                        DURATION,
                        SIDE_EFFECT_CHANCE,
                        ARMOR_HP,
                        SHIELD_HP,
                        TURRET_FALLOFF,
                        MISSILE_VELOCITY
                    )
                    boosterType.isDrop -> displayedEffectInfo.withMergedMainSource(
                        TURRET_TRACKING_SPEED,
                        DURATION,
                        SIDE_EFFECT_CHANCE,
                        ARMOR_REPAIR_AMOUNT,
                        SHIELD_HP,
                        TURRET_FALLOFF,
                        MAX_VELOCITY
                    )
                    boosterType.isFrentix -> displayedEffectInfo.withMergedMainSource(
                        TURRET_OPTIMAL_RANGE,
                        DURATION,
                        SIDE_EFFECT_CHANCE,
                        ARMOR_HP,
                        MAX_VELOCITY,
                        TURRET_TRACKING_SPEED,
                        SHIELD_BOOST_AMOUNT
                    )
                    boosterType.isSoothSayer -> displayedEffectInfo.withMergedMainSource(
                        TURRET_FALLOFF,
                        DURATION,
                        SIDE_EFFECT_CHANCE,
                        ARMOR_REPAIR_AMOUNT,
                        SHIELD_HP,
                        TURRET_OPTIMAL_RANGE,
                        MAX_VELOCITY
                    )
                    boosterType.isCrash -> displayedEffectInfo.withMergedMainSource(
                        MISSILE_EXPLOSION_RADIUS,
                        DURATION,
                        SIDE_EFFECT_CHANCE,
                        ARMOR_HP,
                        MAX_VELOCITY,
                        MISSILE_VELOCITY,
                        SHIELD_BOOST_AMOUNT
                    )
                    // This withoutMainSource call passes a message string ahead of its sources.
                    // The text names the module kinds that the two listed properties relate to.
                    boosterType.isAgencyHardshell -> displayedEffectInfo.withoutMainSource(
                        "No armor repairers or shield boosters fitted",
                        ARMOR_REPAIR_AMOUNT,
                        SHIELD_BOOST_AMOUNT,
                        DURATION
                    )
                    // This branch passes only MAX_VELOCITY and DURATION, with no
                    // SIDE_EFFECT_CHANCE.
                    boosterType.isAgencyOverclocker -> displayedEffectInfo.withMergedMainSource(
                        MAX_VELOCITY,
                        DURATION
                    )
                    // This follows the same message-plus-sources form as the Agency Hardshell
                    // branch, here with turret and missile damage.
                    boosterType.isAgencyPyrolancea -> displayedEffectInfo.withoutMainSource(
                        "No turrets or missile launchers fitted",
                        TURRET_DAMAGE,
                        MISSILE_DAMAGE,
                        DURATION
                    )
                    // This withoutMainSource call has no leading message and passes only the
                    // sources.
                    boosterType.isQuafeZeroClassic -> displayedEffectInfo.withoutMainSource(
                        MAX_VELOCITY,
                        SCAN_RESOLUTION,
                        DURATION
                    )
                    // This branch has the same form as the branch above, with INERTIA_MODIFIER and
                    // CAPACITOR_RECHARGE_TIME.
                    boosterType.isQuafeZeroGreenApple -> displayedEffectInfo.withoutMainSource(
                        INERTIA_MODIFIER,
                        CAPACITOR_RECHARGE_TIME,
                        DURATION
                    )
                    // Like the Agency Overclocker branch, this passes one property plus DURATION
                    // and leaves out SIDE_EFFECT_CHANCE.
                    boosterType.isAntipharmakonToxot -> displayedEffectInfo.withMergedMainSource(
                        MISSILE_FLIGHT_TIME,
                        DURATION
                    )
                    // This is the last handled kind. Any new booster kind needs its own branch
                    // above the else, or it gets null.
                    boosterType.isVeilguard -> displayedEffectInfo.withMergedMainSource(
                        STABILIZED_CLOAK_DURATION,
                        DURATION
                    )
                    else -> null
                }
            }
        }
    }
}
