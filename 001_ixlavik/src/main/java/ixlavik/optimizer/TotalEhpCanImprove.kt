/*
 * Wraps canImproveEhp as a predicate over EVE data and a module type.
 */
package ixlavik.optimizer

import eve.data.EveData
import eve.data.ModuleType

internal object TotalEhpCanImprove : (EveData, ModuleType) -> Boolean {
  override fun invoke(
    eveData: EveData,
    moduleType: ModuleType,
  ): Boolean = canImproveEhp(eveData, moduleType)
}
