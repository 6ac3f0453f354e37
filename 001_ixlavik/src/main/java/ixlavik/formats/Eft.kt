/*
 * Exports a stored fit as EFT text. Racks, drones and the other sections are built first. Building
 * a line for a mutated item adds it to a shared list, so the numbered roll lines at the end match
 * the [n] markers in the order the lines were made. Sections are joined with two blank lines and
 * groups within a section with one.
 */
package ixlavik.formats

import eve.data.EveData
import eve.data.ModuleSlotType
import ixlavik.fitting.Module
import ixlavik.storage.StoredFit
import java.math.BigDecimal
import java.math.MathContext

/**
 * Writes the fit in EFT format, with sections in the order pyfa and the EVE client use: module racks
 * (low, med, high, rigs, subsystems), drones, implants and boosters, cargo, and mutated items' rolls.
 */
fun EveData.toEft(fit: StoredFit, options: EftExportOptions): String {
    // Filled as a side effect of mutationSuffix while racks and drones are mapped, so it is read
    // only after those lists are built.
    val mutations = mutableListOf<Pair<String, StoredFit.StoredMutation>>()

    fun mutationSuffix(baseName: String, mutation: StoredFit.StoredMutation?): String {
        if ((mutation == null) || !options.mutatedAttributes)
            return ""
        mutations += baseName to mutation
        // The marker is the item's 1-based position in mutations; the first mutated item gets "
        // [1]".
        return " [${mutations.size}]"
    }

    fun moduleLine(module: StoredFit.StoredModule?, slotName: String): String {
        if (module == null)
            return "[Empty $slotName slot]"
        // A module of unknown type is written as an empty slot, which keeps the later slots in
        // place.
        val name = itemTypeOrNull(module.typeId)?.name ?: return "[Empty $slotName slot]"
        // A charge is added only when loadedCharges is set and the charge type is known.
        val charge = module.chargeId?.takeIf { options.loadedCharges }?.let(::itemTypeOrNull)?.let { ", ${it.name}" } ?: ""
        val offline = if (module.state == Module.State.OFFLINE) " /OFFLINE" else ""
        return name + charge + offline + mutationSuffix(name, module.mutation)
    }

    // Subsystems form a fifth group after the four racks and have no empty-slot lines.
    val racks = listOf(ModuleSlotType.LOW to "Low", ModuleSlotType.MEDIUM to "Med", ModuleSlotType.HIGH to "High", ModuleSlotType.RIG to "Rig")
        .map { (slotType, slotName) -> fit.modules[slotType].orEmpty().map { moduleLine(it, slotName) } }
        .plusElement(fit.subsystemTypeIds.mapNotNull { itemTypeOrNull(it)?.name })
    val drones = fit.drones.mapNotNull { drone ->
        val name = itemTypeOrNull(drone.typeId)?.name ?: return@mapNotNull null
        "$name x${drone.size}" + mutationSuffix(name, drone.mutation)
    }
    val implants = if (options.implants) fit.implants.mapNotNull { itemTypeOrNull(it.typeId)?.name } else emptyList()
    val boosters = if (options.boosters) fit.boosters.mapNotNull { itemTypeOrNull(it.typeId)?.name } else emptyList()
    val cargo = if (options.cargo) fit.cargo.mapNotNull { item -> itemTypeOrNull(item.typeId)?.let { "${it.name} x${item.amount}" } } else emptyList()
    // index + 1 matches the marker numbers; rolls are sorted by attribute name, so the same
    // mutation always prints the same way.
    val mutationLines = mutations.mapIndexed { index, (baseName, mutation) ->
        val rolls = mutation.rolls
            .map { (attributeId, value) -> attributes[attributeId].name to value }
            .sortedBy { it.first }
            .joinToString(", ") { (name, value) -> "$name ${value.toEftNumber()}" }
        "[${index + 1}] $baseName\n  ${mutaplasmid(mutation.mutaplasmidId).name}\n  $rolls"
    }

    // Empty groups are dropped, so a fit without boosters leaves no extra blank line after its
    // implants.
    fun block(vararg groups: List<String>) = groups.filter { it.isNotEmpty() }.joinToString("\n\n") { it.joinToString("\n") }
    val sections = listOf(block(*racks.toTypedArray()), block(drones), block(implants, boosters), block(cargo), block(mutationLines))
        .filter { it.isNotEmpty() }
    val header = "[${shipType(fit.shipTypeId).name}, ${fit.name}]"
    // A fit with nothing in it gives the header alone, such as "[ShipName, FitName]".
    return if (sections.isEmpty()) header else header + "\n\n" + sections.joinToString("\n\n\n")
}

// Rounds away floating-point noise, with no exponent and no trailing zeros
private fun Double.toEftNumber(): String = BigDecimal(this).round(MathContext(10)).stripTrailingZeros().toPlainString()
