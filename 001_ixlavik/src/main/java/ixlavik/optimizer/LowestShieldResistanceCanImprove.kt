/*
 * Wraps canImproveShieldResists as a module predicate, the same check
 * ShieldResistanceFactorCanImprove makes.
 */
package ixlavik.optimizer

import eve.data.EveData
import eve.data.ModuleType

internal object LowestShieldResistanceCanImprove : (EveData, ModuleType) -> Boolean {
  override fun invoke(
    eveData: EveData,
    moduleType: ModuleType,
  ): Boolean = canImproveShieldResists(eveData, moduleType)
}
