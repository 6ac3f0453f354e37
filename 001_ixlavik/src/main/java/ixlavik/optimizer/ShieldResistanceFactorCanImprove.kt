/*
 * Wraps canImproveShieldResists as a module predicate, matching LowestShieldResistanceCanImprove
 * in behaviour.
 */
package ixlavik.optimizer

import eve.data.EveData
import eve.data.ModuleType

internal object ShieldResistanceFactorCanImprove : (EveData, ModuleType) -> Boolean {
  override fun invoke(
    eveData: EveData,
    moduleType: ModuleType,
  ): Boolean = canImproveShieldResists(eveData, moduleType)
}
