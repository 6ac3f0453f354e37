/*
 * Subsystem wraps a SubsystemType and its Attributes as an EveItem that belongs to a Fit, and
 * exposes the subsystem's bonus values through propertyOrNull. The sixteen racial bonus lists,
 * covering four categories for four races, are built once when the object is constructed. Four
 * lookups then choose, for each bonus index, the first race in a fixed order that has a non-null
 * entry. All other bonuses are getters that call propertyOrNull again on every read, so they are
 * never stored in fields.
 */
package ixlavik.fitting

import androidx.compose.runtime.Stable
import eve.data.Attributes
import eve.data.EveItemType
import eve.data.SubsystemType
import ixlavik.fitting.utils.memoize

@Stable
class Subsystem(
    override val fit: Fit,
    attributes: Attributes,
    type: SubsystemType,
) : EveItem<SubsystemType>(
    attributes = attributes,
    type = type
),
    FitItem {
    /**
     * Each attribute list is mapped element by element, so every resulting list has the same
     * length as its attribute list and may contain nulls. The lookups below use getOrNull, which
     * treats an index past the end the same way as a null entry and moves on to the next race.
     */
    private val bonusAmarrCore = attributes.subsystems.bonusAmarrCore.map(::propertyOrNull)
    private val bonusCaldariCore = attributes.subsystems.bonusCaldariCore.map(::propertyOrNull)
    private val bonusMinmatarCore = attributes.subsystems.bonusMinmatarCore.map(::propertyOrNull)
    private val bonusGallenteCore = attributes.subsystems.bonusGallenteCore.map(::propertyOrNull)

    private val bonusAmarrDefensive = attributes.subsystems.bonusAmarrDefensive.map(::propertyOrNull)
    private val bonusCaldariDefensive = attributes.subsystems.bonusCaldariDefensive.map(::propertyOrNull)
    private val bonusMinmatarDefensive = attributes.subsystems.bonusMinmatarDefensive.map(::propertyOrNull)
    private val bonusGallenteDefensive = attributes.subsystems.bonusGallenteDefensive.map(::propertyOrNull)

    /**
     * The offensive lists follow the same rules as the core and defensive lists above. Their
     * position in the list is the bonus index that offensiveBonusProperty takes.
     */
    private val bonusAmarrOffensive = attributes.subsystems.bonusAmarrOffensive.map(::propertyOrNull)
    private val bonusCaldariOffensive = attributes.subsystems.bonusCaldariOffensive.map(::propertyOrNull)
    private val bonusMinmatarOffensive = attributes.subsystems.bonusMinmatarOffensive.map(::propertyOrNull)
    private val bonusGallenteOffensive = attributes.subsystems.bonusGallenteOffensive.map(::propertyOrNull)

    private val bonusAmarrPropulsion = attributes.subsystems.bonusAmarrPropulsion.map(::propertyOrNull)
    private val bonusCaldariPropulsion = attributes.subsystems.bonusCaldariPropulsion.map(::propertyOrNull)
    private val bonusMinmatarPropulsion = attributes.subsystems.bonusMinmatarPropulsion.map(::propertyOrNull)
    private val bonusGallentePropulsion = attributes.subsystems.bonusGallentePropulsion.map(::propertyOrNull)

    // Each returns the bonus at the given index from the first race whose subsystem defines it
    val coreBonusProperty = memoize { index: Int ->
        bonusAmarrCore.getOrNull(index)
            ?: bonusCaldariCore.getOrNull(index)
            ?: bonusGallenteCore.getOrNull(index)
            ?: bonusMinmatarCore.getOrNull(index)
    }
    /**
     * The lookup order is Amarr, Caldari, Gallente, Minmatar. This differs from the field
     * declarations, where Minmatar comes before Gallente. If both the Gallente and the Minmatar
     * defensive lists have a non-null entry at index 1, the Gallente entry is returned.
     */
    val defensiveBonusProperty = memoize { index: Int ->
        bonusAmarrDefensive.getOrNull(index)
            ?: bonusCaldariDefensive.getOrNull(index)
            ?: bonusGallenteDefensive.getOrNull(index)
            ?: bonusMinmatarDefensive.getOrNull(index)
    }
    /**
     * For example, suppose the Amarr offensive list is empty and the Caldari list holds one
     * property x. Index 0 then returns x. Index 5, if it lies past the end of all four lists,
     * returns null.
     */
    val offensiveBonusProperty = memoize { index: Int ->
        bonusAmarrOffensive.getOrNull(index)
            ?: bonusCaldariOffensive.getOrNull(index)
            ?: bonusGallenteOffensive.getOrNull(index)
            ?: bonusMinmatarOffensive.getOrNull(index)
    }
    /**
     * Propulsion follows the same fallback chain. A subsystem whose lists are all empty gives null
     * for every index.
     */
    val propulsionBonusProperty = memoize { index: Int ->
        bonusAmarrPropulsion.getOrNull(index)
            ?: bonusCaldariPropulsion.getOrNull(index)
            ?: bonusGallentePropulsion.getOrNull(index)
            ?: bonusMinmatarPropulsion.getOrNull(index)
    }

    /**
     * These percentage bonuses read dedicated bonus attributes, while the flat bonuses below read
     * the subsystem's own powerOutput and cpuOutput attributes.
     */
    val powerOutputPercentageBonus get() = propertyOrNull(attributes.powerEngineeringOutputBonus)
    val cpuOutputPercentageBonus get() = propertyOrNull(attributes.cpuOutputBonus2)

    val powerOutputFlatBonus get() = propertyOrNull(attributes.powerOutput)
    val cpuOutputFlatBonus get() = propertyOrNull(attributes.cpuOutput)

    val capacitorCapacityFlatBonus get() = propertyOrNull(attributes.capacitorCapacity)
    val maxLockedTargetsBonus get() = propertyOrNull(attributes.maxLockedTargetsBonus)

    /**
     * Shield reads the plain shieldHp attribute, while armor and structure read their separate add
     * attributes.
     */
    val shieldFlatHpBonus get() = propertyOrNull(attributes.shieldHp)
    val armorHpFlatBonus get() = propertyOrNull(attributes.armorHpBonusAdd)
    val structureHpFlatBonus get() = propertyOrNull(attributes.structureHpBonusAdd)
    val signatureRadius get() = propertyOrNull(attributes.signatureRadius)
    val bonusMassAddition get() = propertyOrNull(attributes.subsystemBonusMassAddition)

    val energyNeutFittingReduction get() = propertyOrNull(attributes.subsystemEnergyNeutFittingReduction)
    /**
     * Each fitting reduction reads its own subsystem attribute. A null result means propertyOrNull
     * produced nothing for that attribute on this subsystem.
     */
    val medMissileFittingReduction get() =
        propertyOrNull(attributes.subsystemMedMissileFittingReduction)
    val medEnergyTurretFittingReduction get() =
        propertyOrNull(attributes.subsystemMedEnergyTurretFittingReduction)
    val medHybridTurretFittingReduction get() =
        propertyOrNull(attributes.subsystemMedHybridTurretFittingReduction)
    val medProjectileTurretFittingReduction get() =
        propertyOrNull(attributes.subsystemMedProjectibeTurretFittingReduction)
    val medRsbFittingReduction get() =
        propertyOrNull(attributes.subsystemMedRemoteShieldBoosterFittingReduction)
    val medRarFittingReduction get() =
        propertyOrNull(attributes.subsystemMedRemoteArmorRepairerFittingReduction)
    val commandBurstFittingReduction get() =
        propertyOrNull(attributes.subsystemCommandBurstFittingReduction)

    val cloakingCpuNeedBonus get() = propertyOrNull(attributes.cloakingCpuNeedBonus)

    val covertOpsAndReconOpsCloakModuleDelay get() =
        propertyOrNull(attributes.covertOpsAndReconOpsCloakModuleDelay)

    val cargoCapacityAdd get() = propertyOrNull(attributes.cargoCapacityAdd)
    /**
     * Drone capacity and bandwidth read the base droneCapacity and droneBandwidth attributes
     * directly, not separate bonus attributes.
     */
    val droneCapacityBonus get() = propertyOrNull(attributes.droneCapacity)
    val droneBandwidthBonus get() = propertyOrNull(attributes.droneBandwidth)

    val remoteArmorRepairerOptimalBonus
        get() = propertyOrNull(attributes.remoteArmorRepairerOptimalBonus)

    val remoteArmorRepairerFalloffBonus
        get() = propertyOrNull(attributes.remoteArmorRepairerFalloffBonus)

    val remoteShieldBoosterFalloffBonus
        get() = propertyOrNull(attributes.remoteShieldBoosterFalloffBonus)

    val commandBurstRange get() = propertyOrNull(attributes.roleBonusCommandBurstAoERange)

    /**
     * maxTargetRangeBonus is taken from the targetingRange attribute.
     */
    val maxTargetRangeBonus get() = propertyOrNull(attributes.targetingRange)

    val agilityBonusAdd get() = propertyOrNull(attributes.agilityBonusAdd)

    /**
     * The two role bonuses are read from shipBonusRole1 and shipBonusRole2 in the same way as
     * every other single-value getter here.
     */
    val shipBonusRole1 get() = propertyOrNull(attributes.shipBonusRole1)
    val shipBonusRole2 get() = propertyOrNull(attributes.shipBonusRole2)
}
