/*
 * Shows a value read from an attribute property of a booster. The property lambda selects the
 * property, and its value goes to the formatter. The resulting text is then wrapped for the effect
 * column. A booster without that property yields null, so nothing is shown.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable

import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Booster
import ixlavik.fitting.Fit

/** A booster property effect source. */
internal class BoosterPropertyEffectSource<T : Any>(
        val property: @Composable (Booster) -> AttributeProperty<T>?,
        description: String,
        private val formatValue: (value: T, isCellDisplay: Boolean) -> String,
) : DisplayedEffectSource<BoosterInfo>(description) {

    /**
     * Convenience form for formatters whose text does not depend on isCellDisplay; the wrapper
     * simply drops that flag.
     */
    constructor(
            property: @Composable (Booster) -> AttributeProperty<T>?,
            description: String,
            formatValue: (T) -> String,
    ) : this(property = property, description = description, formatValue = { value, _ -> formatValue(value) })

    @Composable
    override fun valueOrMissingText(fit: Fit, affectingItemInfo: BoosterInfo, isCellDisplay: Boolean): ValueOrMissing? {
        val property = property(affectingItemInfo.booster) ?: return null
        val valueText = formatValue(property.value, isCellDisplay)
        return valueText.valueOr(null)
    }
}
