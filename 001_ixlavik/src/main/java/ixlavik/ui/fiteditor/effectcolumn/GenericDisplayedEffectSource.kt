/*
 * Lets effect sources build display text from only the affecting item's own fit and applied
 * effects. The inherited overload unpacks AffectingItemInfo and forwards to an abstract overload
 * that subclasses implement.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AppliedEffect
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

// Displays a value computed from the affecting item's fit and the effects it applies
internal abstract class GenericDisplayedEffectSource(
    description: String
) : DisplayedEffectSource<AffectingItemInfo>(description) {

    /**
     * The fit argument is not read; subclasses receive affectingItemInfo.fit instead.
     */
    @Composable
    override fun valueOrMissingText(
        fit: Fit,
        affectingItemInfo: AffectingItemInfo,
        isCellDisplay: Boolean
    ): ValueOrMissing? = valueOrMissingText(
        affectingItemInfo.fit,
        affectingItemInfo.appliedEffects,
        isCellDisplay,
    )

    @Composable
    abstract fun valueOrMissingText(
        fit: Fit,
        appliedEffects: Map<AttributeProperty<*>, Collection<AppliedEffect>>,
        isCellDisplay: Boolean
    ): ValueOrMissing?
}
