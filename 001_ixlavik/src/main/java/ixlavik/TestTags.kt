/*
 * Test tag strings for the fit list, fit window and fit editor, each prefixed with its screen's
 * name; the functions build tags for items picked by id, subsystem kind or slot.
 */
package ixlavik

import eve.data.ModuleSlotType
import eve.data.SubsystemType

object TestTags {
    object FitList {
        const val SearchField = "FitList.SearchField"
        const val NewFitButton = "FitList.NewFitButton"
        const val NewFitShipField = "FitList.NewFitShipField"
        /**
         * Each fit id gives a distinct tag; fit 7 gives "FitList.Fit[7]".
         */
        fun fitItem(fitId: Int) = "FitList.Fit[$fitId]"
    }

    object FitWindow {
        const val FitName = "FitWindow.FitName"
        const val ShipName = "FitWindow.ShipName"
        const val Stats = "FitWindow.Stats"
    }

    object FitEditor {
        fun subsystemRow(kind: SubsystemType.Kind) = "FitEditor.SubsystemRow[$kind]"
        fun moduleSlot(slotType: ModuleSlotType, index: Int) = "FitEditor.ModuleSlot[$slotType, $index]"
        fun chargeSlot(slotType: ModuleSlotType, index: Int) = "FitEditor.ChargeSlot[$slotType, $index]"
        const val ItemSelector = "FitEditor.ItemSelector"
        const val Grid = "FitEditor.Grid"
        const val Issues = "FitEditor.Issues"
    }
}
