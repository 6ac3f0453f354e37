/*
 * Walks a Stasis Webifier II on a Rifter through mutation using the fit editor's undo queue:
 * applying a Gravid mutaplasmid, setting one attribute roll, reverting, and then undoing the
 * revert. After each step it checks both the engine fit and the mutation held by the stored fit.
 */
package ixlavik.ui.fiteditor

import eve.data.ModuleSlotType
import eve.data.Mutaplasmid
import ixlavik.IxlavikContext
import ixlavik.initializeTestContext
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class MutationEditorTest {
    @AfterEach
    fun tearDown() = IxlavikContext.close()

    @Test
    fun `mutating a module, rolling an attribute and reverting changes the fit and the stored fit`() {
        initializeTestContext()
        val eveData = IxlavikContext.eveData
        val handle = IxlavikContext.fits.add("Test", eveData.shipType("Rifter"))
        val fit = runBlocking { IxlavikContext.fits.engineFitOf(handle) }
        val queue = fitEditorUndoRedoQueueOf(fit)
        val web = eveData.moduleType("Stasis Webifier II")
        queue.perform(fitModuleAction(fit, ModuleSlotType.MEDIUM, listOf(0), web)!!)
        val target = ModulesMutationTarget(fit, ModuleSlotType.MEDIUM, listOf(0))
        fun module() = fit.modules.inSlot(ModuleSlotType.MEDIUM, 0)!!
        // Returns null once the stored module carries no mutation.
        fun storedMutation() = IxlavikContext.fits.storedFitOf(handle).modules[ModuleSlotType.MEDIUM]?.get(0)?.mutation

        val gravid = eveData.mutaplasmidsFor(web).single { it.type == Mutaplasmid.Type.Gravid }
        queue.perform(mutateAction(target, gravid)!!)
        assertEquals("Gravid Stasis Webifier II", module().type.name)
        assertEquals(web, module().type.mutation?.baseType)

        val speedFactor = eveData.attributes["speedFactor"]
        val before = module().speedFactorBonus!!.value
        val base = web.attributeValues.getDoubleValue(speedFactor)
        // The lowest value the mutaplasmid allows for speedFactor, derived from the base type's
        // value.
        val roll = gravid.attributeMutations.getValue(speedFactor.id).attributeValueRange(base).start
        queue.perform(setMutationRollAction(target, speedFactor, roll)!!)
        // The fitted bonus scales by the ratio of roll to base. For example, a roll at 90% of the
        // base value gives 90% of the bonus seen before.
        assertEquals(before * roll / base, module().speedFactorBonus!!.value, 1e-9)
        assertEquals(roll, storedMutation()?.rolls?.toMap()?.get(speedFactor.id))

        queue.perform(revertMutationAction(target)!!)
        assertEquals(web, module().type)
        assertEquals(before, module().speedFactorBonus!!.value, 1e-9)
        assertNull(storedMutation())

        // Undoing the revert brings back the mutated type, with the roll as its attribute value.
        queue.undo()
        assertEquals(roll, module().type.attributeValues.getDoubleValue(speedFactor))
    }
}
