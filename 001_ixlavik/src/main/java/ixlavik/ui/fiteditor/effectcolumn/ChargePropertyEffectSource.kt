/*
 * Shows a value taken from the charge loaded in the affecting module. The value lambda extracts
 * it, the formatter turns it into text, and that text is wrapped for the effect column. A module
 * with no loaded charge, or a charge for which the lambda returns null, yields null. The companion
 * factories accept lambdas returning an AttributeProperty and read its value.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable

import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Charge
import ixlavik.fitting.Fit

/** A charge property effect source. */
internal class ChargePropertyEffectSource<T>(
        private val value: @Composable (Charge) -> T?,
        description: String,
        private val formatValue: (value: T, isCellDisplay: Boolean) -> String,
) : DisplayedEffectSource<ModuleInfo>(description) {

    /**
     * Adapts a single-argument formatter by ignoring isCellDisplay.
     */
    constructor(
            value: @Composable (Charge) -> T?,
            description: String,
            formatValue: (T) -> String,
    ) : this(value = value, description = description, formatValue = { value, _ -> formatValue(value) })

    @Composable
    override fun valueOrMissingText(fit: Fit, affectingItemInfo: ModuleInfo, isCellDisplay: Boolean): ValueOrMissing? {
        // The charge check comes before the value lambda runs, so the lambda is only ever called
        // with a loaded charge.
        val charge = affectingItemInfo.module.loadedCharge ?: return null
        val value = value(charge) ?: return null
        val valueText = formatValue(value, isCellDisplay)
        return valueText.valueOr(null)
    }

    companion object {

        fun <T> fromProperty(
                property: @Composable (Charge) -> AttributeProperty<T>?,
                description: String,
                formatValue: (value: T, isCellDisplay: Boolean) -> String,
        ): ChargePropertyEffectSource<T> =
                ChargePropertyEffectSource(
                        value = { property(it)?.value },
                        description = description,
                        formatValue = formatValue,
                )

        /**
         * This overload is for formatters that ignore isCellDisplay, and it resolves to the
         * secondary constructor.
         */
        fun <T> fromProperty(
                property: @Composable (Charge) -> AttributeProperty<T>?,
                description: String,
                formatValue: (T) -> String,
        ): ChargePropertyEffectSource<T> =
                ChargePropertyEffectSource(
                        value = { property(it)?.value },
                        description = description,
                        formatValue = formatValue,
                )
    }
}
