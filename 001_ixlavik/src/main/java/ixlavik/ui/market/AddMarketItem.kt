package ixlavik.ui.market

import eve.data.BoosterType
import eve.data.ChargeType
import eve.data.DroneType
import eve.data.EveItemType
import eve.data.ImplantType
import eve.data.ModuleType
import eve.data.SubsystemType
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine

/**
 * Puts [itemType] where it belongs in [fit]: a module into the first free slot of its type, a charge into
 * every fitted module that takes it (or else the cargo), a drone into its drone group, an implant or booster
 * in place of the one in its slot, a subsystem of the fit's ship in place of its kind, anything else into the
 * cargo. Returns what was done, for the user.
 */
fun FittingEngine.ModificationScope.addMarketItem(fit: Fit, itemType: EveItemType): String {
    val name = itemType.name
    return when (itemType) {
        is ModuleType -> {
            val slotType = itemType.slotType
            val slotName = slotType.name.lowercase()
            // Slot indices count from 0; the message shows them from 1.
            val freeSlot = (0 until fit.modules.slotCount(slotType)).firstOrNull { fit.modules.inSlot(slotType, it) == null }
            when {
                // Checked before the free slot, so an unfittable module is reported as such even
                // when the slots are full.
                !fit.ship.canFit(itemType) -> "$name can't be fitted to a ${fit.ship.name}"
                freeSlot == null -> "No free $slotName slot for $name"
                else -> {
                    fitModule(fit, itemType, freeSlot)
                    "Fitted $name to $slotName slot ${freeSlot + 1}"
                }
            }
        }
        is ChargeType -> {
            // Every fitted module that accepts the charge is loaded; only when none does does it
            // go to the cargo.
            val modules = fit.modules.filter { itemType in fit.engine.eveData.chargesForModule(it.type) }
            modules.forEach { setCharge(it, itemType) }
            if (modules.isEmpty()) addToCargo(fit, itemType) else "Loaded $name into ${modules.size} module(s)"
        }
        is DroneType -> {
            val group = fit.drones.all.firstOrNull { it.type == itemType }
            // An existing group of that drone grows by one; otherwise a new group of one is made.
            if (group == null) addDroneGroup(fit, itemType, 1) else setDroneGroupSize(group, group.size + 1)
            "Added $name to drones"
        }
        is ImplantType -> {
            // Whatever occupies the implant's slot is removed first, keeping one implant per slot;
            // boosters below do the same.
            fit.implants.all.filter { it.type.slot == itemType.slot }.forEach { removeImplant(fit, it) }
            fitImplant(fit, itemType)
            "Plugged in $name"
        }
        is BoosterType -> {
            fit.boosters.all.filter { it.type.slot == itemType.slot }.forEach { removeBooster(fit, it) }
            fitBooster(fit, itemType)
            "Added booster $name"
        }
        is SubsystemType -> if ((fit.subsystemByKind != null) && (itemType.shipId == fit.ship.type.itemId)) {
            setSubsystem(fit, itemType)
            "Fitted $name"
        } else {
            addToCargo(fit, itemType)
        }
        else -> addToCargo(fit, itemType)
    }
}

private fun FittingEngine.ModificationScope.addToCargo(fit: Fit, itemType: EveItemType): String {
    val item = fit.cargohold.all.firstOrNull { it.type == itemType }
    // The cargo keeps one entry per type, and adding raises its amount by one.
    if (item == null) addCargoItem(fit, itemType, 1) else setCargoItemAmount(item, item.amount + 1)
    return "Added ${itemType.name} to cargo"
}
