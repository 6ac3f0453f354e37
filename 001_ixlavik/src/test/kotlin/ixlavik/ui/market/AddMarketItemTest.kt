/*
 * Checks addMarketItem, which places one chosen market item into a fit and returns a message
 * saying what it did. Modules go to slots, charges into matching modules, other items to the cargo
 * and drones into groups. Every call is one blocking engine modification against a single shared
 * Caracal fit, so the order of calls within a test matters.
 */
package ixlavik.ui.market

import eve.data.EveData
import eve.data.ModuleSlotType
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.SkillSet
import kotlin.test.Test
import kotlin.test.assertEquals

class AddMarketItemTest {
    private val eveData = EveData.load()
    /**
     * Unlike the other engine tests, this engine runs in SET_ITEM_LEGALITY enforcement mode.
     */
    private val engine = FittingEngine(eveData, { SkillSet(emptyMap()) }, FittingEngine.FittingRestrictionsEnforcementMode.SET_ITEM_LEGALITY)
    private val fit = engine.modifyBlocking { newFit(eveData.shipType("Caracal")) }

    private fun add(fit: Fit, name: String) = engine.modifyBlocking { addMarketItem(fit, eveData.itemTypes.first { it.name == name }) }

    /**
     * One entry per slot index of the type, null where the slot is empty.
     */
    private fun names(slotType: ModuleSlotType) = List(fit.modules.slotCount(slotType)) { fit.modules.inSlot(slotType, it)?.name }

    @Test
    fun `a module takes the first free slot of its type, and none when the slots are full or the ship can't fit it`() {
        val slots = fit.modules.slotCount(ModuleSlotType.MEDIUM)
        // The web takes slot 1 so that slot 0 stays free and the next module must find it.
        engine.modifyBlocking { fitModule(fit, eveData.moduleType("Stasis Webifier II"), 1) }

        assertEquals("Fitted Medium Shield Extender II to medium slot 1", add(fit, "Medium Shield Extender II"))
        // Fills every remaining medium slot: the slot count minus the shield extender and the web.
        repeat(slots - 2) { add(fit, "Warp Scrambler I") }
        assertEquals("No free medium slot for 1MN Afterburner II", add(fit, "1MN Afterburner II"))
        assertEquals(
            listOf("Medium Shield Extender II", "Stasis Webifier II") + List(slots - 2) { "Warp Scrambler I" },
            names(ModuleSlotType.MEDIUM),
        )

        // A rig the Caracal can't take is refused, and nothing lands in a rig slot.
        assertEquals("Small Core Defense Field Extender I can't be fitted to a Caracal", add(fit, "Small Core Defense Field Extender I"))
        assertEquals(emptyList(), fit.modules.all.filter { it.slotType == ModuleSlotType.RIG })
    }

    @Test
    fun `a charge loads into the modules that take it, else it stacks in the cargo like other items, and drones group`() {
        add(fit, "Light Missile Launcher II")
        add(fit, "Small Energy Neutralizer I")
        add(fit, "Light Missile Launcher II")
        // Both launchers take the missile; the neutralizer between them does not, so its entry
        // stays null.
        assertEquals("Loaded Scourge Light Missile into 2 module(s)", add(fit, "Scourge Light Missile"))
        assertEquals(listOf("Scourge Light Missile", null, "Scourge Light Missile"), fit.modules.all.map { it.loadedCharge?.name })

        add(fit, "Cap Booster 100")
        add(fit, "Tritanium")
        add(fit, "Cap Booster 100")
        // Repeated cargo items add to one stack's amount, listed in first-added order.
        assertEquals(listOf("Cap Booster 100" to 2, "Tritanium" to 1), fit.cargohold.all.map { it.name to it.amount })

        add(fit, "Hobgoblin II")
        add(fit, "Hobgoblin II")
        assertEquals(listOf("2 x Hobgoblin II"), fit.drones.all.map { it.toString() })
    }
}
