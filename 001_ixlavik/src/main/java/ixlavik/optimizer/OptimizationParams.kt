package ixlavik.optimizer

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Stable

import eve.data.EveData
import eve.data.ModuleSlotType
import eve.data.slotAtIndex
import eve.data.typeid.isReactiveArmorHardener
import eve.data.utils.ValueByEnum

import ixlavik.IxlavikContext
import ixlavik.fitting.Fit

/**
 * @param allowedSlotChangesBySlotType - changes allowed in specific slots by their slot *type*,
 *                                       a mapping to the actual slot index is performed under-the-hood
 * @param allowFittingActiveModules    - whether to include active modules in the final fit.
 *                                       If false => activable module types are excluded.
 * @param allowFittingRah              - whether to include Reactive Armor Hardeners in the final fit
 * @param priceLimit                   - max price allowed for the optimization
 * @param priceLimitEnabled            - whether to limit the optimization cost or not
 *
 */
@Stable
internal data class OptimizationParams(
  private val fit: Fit,
  val optimizationGoal: OptimizationGoal,
  val allowedModules: AllowedModules,
  val allowedSlotChangesBySlotType: ValueByEnum<ModuleSlotType, List<MutableState<AllowedSlotChange?>>>,
  val allowFittingActiveModules: Boolean = true,
  val allowFittingRah: Boolean = true,
  val priceLimit: Double,
  val priceLimitEnabled: Boolean
) {
  
  /**
   * Throws IllegalStateException when the price limit is enabled before item prices are available.
   */
  fun toOptimizationConfig(eveData: EveData) = 
    optimizationGoal.let { goal ->
      val fittableModules = allowedModules.modules(IxlavikContext.eveData, fit.ship.type)
      // The RAH flag applies only when the goal offers that choice; otherwise RAHs stay allowed.
      val allowRah = !goal.rahInclusionChoice || allowFittingRah
      // Likewise, active modules are excluded only when the goal offers that choice.
      val allowActiveModules = !goal.activeModulesInclusionChoice || allowFittingActiveModules
      // A goal without a filter accepts every module, and a module that improves fitting passes
      // either way. fittableModules itself stays unfiltered.
      val fittableNewModules =
        fittableModules.filter {
          (goal.moduleFilter?.invoke(eveData, it) != false || canImproveFitting(eveData, it))
                  && (allowRah || !isReactiveArmorHardener(eveData, it))
                  && (allowActiveModules || !it.isActivable())
        }
      // Null slot states are dropped. A null priceLimit means the cost is not limited.
      OptimizationConfig(
        score = goal,
        fittableModules = fittableModules,
        fittableNewModules = fittableNewModules,
        allowedSlotChanges = 
          ModuleSlotType.entries.flatMap { slotType ->
            allowedSlotChangesBySlotType[slotType].mapIndexedNotNull { index, slotChangeState -> 
              slotChangeState.value?.let { slotAtIndex(slotType, index) to it }
            }
          },
        pricesAndLimit =
          if (priceLimitEnabled) 
            checkNotNull(IxlavikContext.eveItemPrices) { "Can't limit cost before prices are available" } to priceLimit
          else
            null,
      )
    }
}
