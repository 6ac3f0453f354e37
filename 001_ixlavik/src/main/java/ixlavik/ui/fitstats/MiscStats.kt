/*
 * Shows a fit's signature radius, capacitor stability, drone control range and total price as four
 * cells in a two-per-row StatsTable, with extra detail in tooltips. Prices come from fitPriceInfo,
 * which returns null while IxlavikContext has no item-price source. Each price category except the
 * ship is kept in remembered derived state keyed on the fit and the price source. The total is the
 * sum of those categories. priceDescription turns each category into a tooltip row, and a footnote
 * is added only when the total is flagged as unknown or overridden.
 */
package ixlavik.ui.fitstats

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

import eve.data.asCapacitorEnergy
import eve.data.asCapacitorEnergyPerSecond
import eve.data.asDistance
import eve.data.asIsk
import eve.data.asSignatureRadius
import eve.data.fractionAsPercentage
import eve.data.millisAsTime
import eve.data.resonanceAsResistancePercentageWithPrecisionAtMost

import ixlavik.EveItemPrices
import ixlavik.ItemsPriceInfo
import ixlavik.IxlavikContext
import ixlavik.fitting.CapacitorStability
import ixlavik.fitting.Fit
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.fiteditor.ValueWithDescription

@Composable
fun MiscStats(fit: Fit) {

    val signatureRadius = fit.ship.signatureRadius.value
    val capacitorStability = fit.capacitor.stability
    val capacitorCapacity = fit.capacitor.capacity.value
    val capacitorPeakRechargeRate = fit.capacitor.peakRechargeRate
    val droneControlRange = fit.drones.controlRange.value
    val energyNeutralizationResonance = fit.electronicWarfare.energyNeutralizationResistance.value

    // The neutralization row exists only when the resonance differs from exactly 1.0. Otherwise it
    // is null and listOfNotNull leaves it out of the capacitor tooltip.
    val energyNeutralizationTooltip = ValueWithDescription(
        text = energyNeutralizationResonance.resonanceAsResistancePercentageWithPrecisionAtMost(0),
        description = "resistance to energy neutralization"
    ).takeIf {
        energyNeutralizationResonance != 1.0
    }

    val fitPriceInfo = fitPriceInfo(fit = fit)
    // A null fitPriceInfo means no price source is available yet, so the cell shows a placeholder
    // instead of a price.
    val fitPriceText = fitPriceInfo?.total?.toDisplayString(includeIcon = true) ?: "Fetching…"

    // The subsystems row appears only when the fit has subsystems. With no price info the tooltip
    // is an empty list rather than null.
    val fitPriceTooltip = fitPriceInfo
        ?.run {
            listOfNotNull(
                priceDescription(priceInfo = fitPriceInfo.ship, description = "ship"),
                fitPriceInfo.subsystems?.let { priceDescription(priceInfo = it, description = "subsystems") },
                priceDescription(priceInfo = fitPriceInfo.modules, description = "modules and rigs"),
                priceDescription(priceInfo = fitPriceInfo.charges, description = "charges and scripts"),
                priceDescription(priceInfo = fitPriceInfo.drones, description = "drones"),
                priceDescription(priceInfo = fitPriceInfo.implants, description = "implants"),
                priceDescription(priceInfo = fitPriceInfo.boosters, description = "boosters"),
                priceDescription(priceInfo = fitPriceInfo.cargo, description = "cargo"),
            )
        }
        ?: emptyList()

    // The footer lambda is built only when the total is flagged as unknown, overridden or both.
    // When neither flag is set it stays null, so the tooltip has no footer.
    val fitPriceFooter: (@Composable ColumnScope.() -> Unit)? = fitPriceInfo
        ?.takeIf { fitPriceInfo.total.priceIsUnknown || fitPriceInfo.total.priceIsOverride }
        ?.let {
            {
                // Each flag adds its own line, and trim drops the trailing newline from
                // appendLine. With both flags set the footnote is two lines, and with one flag it
                // is a single line.
                val footnoteText = buildString {
                    if (fitPriceInfo.total.priceIsUnknown) {
                        appendLine("*some prices unknown")
                    }
                    if (fitPriceInfo.total.priceIsOverride) {
                        appendLine("†some prices overridden")
                    }
                }.trim()

                Text(
                    text = footnoteText,
                    style = IxlavikTheme.textStyles.footnote
                )
            }
        }

    StatsTable(
        statsPerRow = 2,
        stats = arrayOf(
            Stat(
                name = "Signature",
                content = signatureRadius.asSignatureRadius(true)
            ),
            Stat(
                name = "Capacitor",
                content = capacitorStability.displayText,
                tooltip = listOfNotNull(
                    ValueWithDescription(
                        text = capacitorCapacity.asCapacitorEnergy(),
                        description = "capacity"
                    ),
                    ValueWithDescription(
                        text = capacitorPeakRechargeRate.asCapacitorEnergyPerSecond(),
                        description = "peak recharge rate"
                    ),
                    energyNeutralizationTooltip
                )
            ),
            Stat(
                name = "Drone Control",
                content = droneControlRange.asDistance(includeAu = true)
            ),
            Stat(
                name = "Fit Price",
                content = fitPriceText,
                tooltip = fitPriceTooltip,
                tooltipFooter = fitPriceFooter
            )
        )
    )
}

/**
 * Unstable values are scaled by 1000 before formatting. For example, a timeUntilDepleted of 90.0
 * is passed on as 90000.0.
 */
private val CapacitorStability.displayText: String
    get() {
        return when (this) {
            is CapacitorStability.Stable -> "Stable at ${minCapacityRelative.fractionAsPercentage(0)}"
            // The time until depletion is in seconds; the formatter expects milliseconds
            is CapacitorStability.Unstable -> "Lasts ${(timeUntilDepleted * 1000.0).millisAsTime()}"
        }
    }

/**
 * subsystems is nullable because it is null when the fit's subsystemByKind is null. Every other
 * category always has a value.
 */
private data class FitPriceInfo(
    val total: ItemsPriceInfo,
    val ship: ItemsPriceInfo,
    val subsystems: ItemsPriceInfo?,
    val modules: ItemsPriceInfo,
    val charges: ItemsPriceInfo,
    val drones: ItemsPriceInfo,
    val implants: ItemsPriceInfo,
    val boosters: ItemsPriceInfo,
    val cargo: ItemsPriceInfo
)

/**
 * Returns null when there is no price source. The ship price is looked up directly on every call,
 * while the other categories are read from remembered derived state.
 */
@Composable
private fun fitPriceInfo(fit: Fit): FitPriceInfo? {
    val eveItemPrices = IxlavikContext.eveItemPrices ?: return null

    val ship = eveItemPrices.priceInfoOf(item = fit.ship)
    /**
     * Evaluates to null when fit.subsystemByKind is null. Otherwise it prices the subsystem
     * values.
     */
    val subsystems by rememberDerivedPriceComputationState(fit, eveItemPrices) {
        fit.subsystemByKind?.values?.let { priceInfo(items = it) }
    }
    val modules by rememberDerivedPriceComputationState(fit, eveItemPrices) { priceInfo(items = fit.modules) }
    val charges by rememberDerivedPriceComputationState(fit, eveItemPrices) { chargesPrice(modules = fit.modules) }
    val drones by rememberDerivedPriceComputationState(fit, eveItemPrices) { priceInfo(items = fit.drones) }
    val implants by rememberDerivedPriceComputationState(fit, eveItemPrices) { priceInfo(items = fit.implants) }
    val boosters by rememberDerivedPriceComputationState(fit, eveItemPrices) { priceInfo(items = fit.boosters) }
    val cargo by rememberDerivedPriceComputationState(fit, eveItemPrices) { priceInfo(items = fit.cargohold) }

    /**
     * subsystems may be null here, so the plus used at this step must accept a nullable operand.
     */
    val total = ship +
        subsystems +
        modules +
        charges +
        drones +
        implants +
        boosters +
        cargo

    return FitPriceInfo(
        total = total,
        ship = ship,
        subsystems = subsystems,
        modules = modules,
        charges = charges,
        drones = drones,
        implants = implants,
        boosters = boosters,
        cargo = cargo
    )
}

/**
 * remember keyed on fit and eveItemPrices creates a new derivedStateOf whenever either argument
 * changes. Inside it, derivedStateOf reruns the computation when snapshot state it reads changes,
 * and it notifies readers only when the result differs.
 */
@Composable
private fun <T> rememberDerivedPriceComputationState(
    fit: Fit,
    eveItemPrices: EveItemPrices,
    computation: EveItemPrices.() -> T
): State<T> =
    remember(fit, eveItemPrices) {
        derivedStateOf {
            // Runs the computation with eveItemPrices as the receiver, so the lambdas above can
            // call priceInfo and chargesPrice on it directly.
            computation(eveItemPrices)
        }
    }

/**
 * Formats the price with asIsk(false) and appends the item group's uncertaintySuffix to the
 * description. For example, "drones" is followed directly by whatever suffix that price info
 * carries.
 */
private fun priceDescription(priceInfo: ItemsPriceInfo, description: String) =
    ValueWithDescription(
        text = priceInfo.price.asIsk(false),
        description = "$description${priceInfo.uncertaintySuffix}"
    )
