package ixlavik.ui.fiteditor

import androidx.compose.runtime.Stable

import eve.data.ModuleSlotType

import ixlavik.fitting.Fit
import ixlavik.fitting.Module

/**
 * A group of module slots of the same type.
 *
 * @param fit The fit this slot group belongs to.
 */
@Stable
sealed class ModuleSlotGroup(val fit: Fit) {
    abstract val slotType: ModuleSlotType

    /**
     * All slot indices that this module slot group covers.
     */
    abstract val slotIndices: List<Int>

    /**
     * Index of the first slot this group represents.
     */
    abstract val firstSlotIndex: Int

    /**
     * The number of slots this group represents.
     */
    abstract val slotCount: Int

    /**
     * Returns all modules in this slot group.
     */
    val allModules: List<Module?>
        get() = slotIndices.map { fit.modules.inSlot(slotType, it) }

    /**
     * The representative module of this group.
     */
    val repModule: Module?
        get() = fit.modules.inSlot(slotType, firstSlotIndex)

    /**
     * Gets the representative module, failing if it isn't present.
     */
    fun requireRepModule(): Module = checkNotNull(repModule) { "No representative module in group" }

    /**
     * Indicates if a charge slot is present for this group.
     */
    fun hasChargeSlot() = repModule?.canLoadCharges == true

    /**
     * Example: a multi-module group of three empty slots prints "3xEmpty [0, 1, 2]". A single slot
     * has no count prefix.
     */
    override fun toString() = buildString {
        if (this@ModuleSlotGroup is MultiModuleSlot) append("${slotCount}x")
        append(repModule ?: "Empty")
        append(" $slotIndices")
    }

    abstract override fun equals(other: Any?): Boolean
    abstract override fun hashCode(): Int
}
