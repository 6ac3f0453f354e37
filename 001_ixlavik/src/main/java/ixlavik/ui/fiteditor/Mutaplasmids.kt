/*
 * Builds display names for mutaplasmids and creates module and drone types freshly mutated by one.
 * The mutated name is the mutaplasmid's short name put before the item's name. Each mutated
 * attribute starts at the item's base value, clamped into the range that the mutation allows for
 * that base.
 */
package ixlavik.ui.fiteditor

import eve.data.Attribute
import eve.data.DroneType
import eve.data.EveItemType
import eve.data.ModuleType
import eve.data.Mutaplasmid
import eve.data.Mutaplasmid.Type.*

import ixlavik.IxlavikContext

/**
 * Abbreviates "Glorified" to "Gl." to keep item names short. Because the when is an expression, it
 * must cover every type, so a new type needs a name here.
 */
val Mutaplasmid.shortName get() = when(type) {
    Decayed -> "Decayed"
    Gravid -> "Gravid"
    Unstable -> "Unstable"
    Radical -> "Radical"
    GlorifiedDecayed -> "Gl. Decayed"
    GlorifiedGravid -> "Gl. Gravid"
    GlorifiedUnstable -> "Gl. Unstable"
    GlorifiedRadical -> "Gl. Radical"
    ExigentNavigation -> "Exigent Navigation"
    ExigentFirepower -> "Exigent Firepower"
    ExigentDurability -> "Exigent Durability"
    ExigentProjection -> "Exigent Projection"
    ExigentPrecision -> "Exigent Precision"
    GlorifiedExigentNavigation -> "Gl. Exigent Navigation"
    GlorifiedExigentFirepower -> "Gl. Exigent Firepower"
    GlorifiedExigentDurability -> "Gl. Exigent Durability"
    GlorifiedExigentProjection -> "Gl. Exigent Projection"
    GlorifiedExigentPrecision -> "Gl. Exigent Precision"
}

/**
 * Same mapping as shortName, but "Glorified" is spelled out in full.
 */
val Mutaplasmid.mediumName get() = when(type) {
    Decayed -> "Decayed"
    Gravid -> "Gravid"
    Unstable -> "Unstable"
    Radical -> "Radical"
    GlorifiedDecayed -> "Glorified Decayed"
    GlorifiedGravid -> "Glorified Gravid"
    GlorifiedUnstable -> "Glorified Unstable"
    GlorifiedRadical -> "Glorified Radical"
    ExigentNavigation -> "Exigent Navigation"
    ExigentFirepower -> "Exigent Firepower"
    ExigentDurability -> "Exigent Durability"
    ExigentProjection -> "Exigent Projection"
    ExigentPrecision -> "Exigent Precision"
    GlorifiedExigentNavigation -> "Glorified Exigent Navigation"
    GlorifiedExigentFirepower -> "Glorified Exigent Firepower"
    GlorifiedExigentDurability -> "Glorified Exigent Durability"
    GlorifiedExigentProjection -> "Glorified Exigent Projection"
    GlorifiedExigentPrecision -> "Glorified Exigent Precision"
}

/**
 * For example, a GlorifiedRadical mutaplasmid gives "Gl. Radical " followed by the module's name.
 */
fun ModuleType.defaultMutatedName(mutaplasmid: Mutaplasmid) =
    "${mutaplasmid.shortName} $name"

/**
 * Passes the shared eve data, the default name and the clamped base values to the type's own
 * mutated function.
 */
fun ModuleType.initiallyMutatedWith(mutaplasmid: Mutaplasmid) =
    mutated(
        IxlavikContext.eveData,
        mutaplasmid,
        defaultMutatedName(mutaplasmid),
        attributeValuesForInitialMutationWith(mutaplasmid)
    )

fun DroneType.defaultMutatedName(mutaplasmid: Mutaplasmid) =
    "${mutaplasmid.shortName} $name"

fun DroneType.initiallyMutatedWith(mutaplasmid: Mutaplasmid) =
    mutated(
        IxlavikContext.eveData,
        mutaplasmid,
        defaultMutatedName(mutaplasmid),
        attributeValuesForInitialMutationWith(mutaplasmid)
    )

/**
 * The map holds one entry per attribute the mutaplasmid mutates, so attributes it does not mutate
 * are left out.
 */
private fun EveItemType.attributeValuesForInitialMutationWith(
    mutaplasmid: Mutaplasmid
): Map<Attribute<*>, Double> {
    val attributes = IxlavikContext.eveData.attributes
    return mutaplasmid.attributeMutations.entries.associate { (attrId, attrMutation) ->
        val attribute = attributes[attrId]
        val baseValue = attributeValues.getDoubleValue(attrId)
        val attrValueRange = attrMutation.attributeValueRange(baseValue)

        // A base value inside the range is kept. A value outside it moves to the nearer bound, so
        // base 10 with range 11..12 becomes 11. coerceIn throws if the range is empty.
        attribute to baseValue.coerceIn(attrValueRange)
    }
}
