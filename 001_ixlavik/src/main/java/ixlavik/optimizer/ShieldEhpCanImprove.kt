/*
 * Wraps canImproveShieldEhp as a function object over EVE data and a module type.
 */
package ixlavik.optimizer

import eve.data.EveData
import eve.data.ModuleType

internal object ShieldEhpCanImprove : (EveData, ModuleType) -> Boolean {
  override fun invoke(
    eveData: EveData,
    moduleType: ModuleType,
  ): Boolean = canImproveShieldEhp(eveData, moduleType)
}
