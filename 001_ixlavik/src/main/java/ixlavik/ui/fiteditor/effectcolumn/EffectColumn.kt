package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.foundation.layout.Column
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import eve.data.AttributeModifier.Operation
import ixlavik.fitting.AppliedEffect
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Booster
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit
import ixlavik.fitting.Implant
import ixlavik.fitting.Module
import ixlavik.ui.widgets.TextAndTooltip
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * The cell appends the source's description to a Value, but shows a Missing text on its own.
 */
sealed class ValueOrMissing(val text: String)

class Value(text: String) : ValueOrMissing(text)

class Missing(text: String) : ValueOrMissing(text)

/**
 * A value wins. Without one, missingText gives a Missing. With neither, the result is null.
 */
fun String?.valueOr(missingText: String?): ValueOrMissing? = this?.let(::Value) ?: missingText?.let(::Missing)

/**
 * isCellDisplay selects the lower precision used in cells. Tooltips get more digits.
 */
abstract class DisplayedEffectSource<in I : AffectingItemInfo>(val description: String) {
    @Composable
    abstract fun valueOrMissingText(fit: Fit, affectingItemInfo: I, isCellDisplay: Boolean): ValueOrMissing?
}

/** A value shown in a module's or drone group's own effect row; null when the part has no such value. */
interface EffectSourcesRowProperty<P, T> {
    @Composable
    operator fun invoke(fit: Fit, part: P): T?
}

typealias AppliedEffects = Map<AttributeProperty<*>, Collection<AppliedEffect>>

open class AffectingItemInfo(val fit: Fit, val appliedEffects: AppliedEffects)

class ImplantInfo(fit: Fit, appliedEffects: AppliedEffects, val implant: Implant) :
    AffectingItemInfo(fit, appliedEffects)

class BoosterInfo(fit: Fit, appliedEffects: AppliedEffects, val booster: Booster) :
    AffectingItemInfo(fit, appliedEffects)

class ModuleInfo(fit: Fit, appliedEffects: AppliedEffects, val module: Module) :
    AffectingItemInfo(fit, appliedEffects)

class DroneGroupInfo(fit: Fit, appliedEffects: AppliedEffects, val droneGroup: DroneGroup) :
    AffectingItemInfo(fit, appliedEffects)

/**
 * The one operation shared by all the effects. Null when they differ or there are none.
 */
fun Collection<AppliedEffect>.operation(): Operation? = map { it.operation }.distinct().singleOrNull()

/**
 * Combines the magnitudes of effects applied one after another into a single magnitude of the same kind as the
 * first one: a percentage change (ADD_PERCENT's kind) if [firstMagnitudeIsRelative], else a factor. Each later
 * effect scales it by its own factor. Null when there are no effects, or a later one doesn't scale (e.g. ADD).
 */
fun cumulativeMagnitude(appliedEffects: Collection<AppliedEffect>, firstMagnitudeIsRelative: Boolean): Double? {
    // For example, ADD_PERCENT 10 then POST_MULTIPLY 1.2 gives 1.1 * 1.2 = 1.32, returned as 32.
    val first = appliedEffects.firstOrNull() ?: return null
    var factor = if (firstMagnitudeIsRelative) 1 + first.magnitude / 100 else first.magnitude
    for (effect in appliedEffects.drop(1))
        factor *= effect.factor() ?: return null
    return if (firstMagnitudeIsRelative) (factor - 1) * 100 else factor
}

/**
 * POST_DIVIDE by 2 scales by 0.5.
 */
private fun AppliedEffect.factor(): Double? = when (operation) {
    Operation.ADD_PERCENT -> 1 + magnitude / 100
    Operation.PRE_MULTIPLY, Operation.POST_MULTIPLY -> magnitude
    Operation.POST_DIVIDE -> 1 / magnitude
    else -> null
}

/**
 * Locale.US fixes "," as the grouping separator and "." as the decimal point in every locale.
 * Values are rounded half up, and positives, including zero, get a "+".
 */
private fun decimalFormat(maxFractionDigits: Int) = DecimalFormat("#,##0", DecimalFormatSymbols(Locale.US)).apply {
    maximumFractionDigits = maxFractionDigits
    roundingMode = RoundingMode.HALF_UP
    positivePrefix = "+"
}

/** A change given as a fraction, as a signed percentage: 0.05 -> "+5%"; cells get less precision. */
fun Double.fractionText(isCellDisplay: Boolean): String =
    decimalFormat(if (isCellDisplay) 1 else 2).format(this * 100)
        .let { if (it == "+0" || it == "-0") "0" else it } + "%"

/**
 * For example, 1.5 gives "+1.5" and 0.0 gives "+0".
 */
internal fun Double.signedText(maxFractionDigits: Int = 2): String = decimalFormat(maxFractionDigits).format(this)

/** The combined change the effects make to their property, in the kind of the first one; null if it has no figure. */
internal fun Collection<AppliedEffect>.magnitudeText(isCellDisplay: Boolean): String? =
    when (firstOrNull()?.operation) {
        // The magnitudes are summed only when all the effects share one operation. Mixed ADD and
        // SUBTRACT give null. Two SUBTRACT 5 effects give "-10".
        Operation.ADD, Operation.SUBTRACT -> operation()?.let { operation ->
            sumOf { it.magnitude }.let { if (operation == Operation.SUBTRACT) -it else it }.signedText()
        }
        // The combined percentage is turned back into a fraction: 32 becomes 0.32, shown as
        // "+32%".
        Operation.ADD_PERCENT -> cumulativeMagnitude(this, firstMagnitudeIsRelative = true)?.let { it / 100 }
            ?.fractionText(isCellDisplay)
        // A factor of 1.32 is shown as "+32%".
        Operation.PRE_MULTIPLY, Operation.POST_MULTIPLY -> cumulativeMagnitude(this, firstMagnitudeIsRelative = false)
            ?.let { it - 1 }?.fractionText(isCellDisplay)
        // Only a single division is shown: dividing by 2 gives 1/2 - 1 = -0.5, shown as "-50%".
        // Several divisions give null.
        Operation.POST_DIVIDE -> singleOrNull()?.let { 1 / it.magnitude - 1 }?.fractionText(isCellDisplay)
        else -> null
    }

/** The change the item makes to the property [lookup] picks among the ones it affects. */
internal class AffectedPropertySource(
    description: String,
    private val missingText: String?,
    private val lookup: @Composable (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>?,
) : GenericDisplayedEffectSource(description) {
    @Composable
    override fun valueOrMissingText(
        fit: Fit,
        appliedEffects: AppliedEffects,
        isCellDisplay: Boolean
    ): ValueOrMissing? {
        // When the lookup finds nothing, the missing text is shown, or nothing if that text is
        // null.
        val property = lookup(fit, appliedEffects.keys) ?: return missingText?.let(::Missing)
        // Additions of nothing (e.g. a subsystem's unused resource additions) change nothing worth showing
        val effects = appliedEffects[property]
            ?.filterNot { it.magnitude == 0.0 && (it.operation == Operation.ADD || it.operation == Operation.SUBTRACT) }
            ?.takeIf { it.isNotEmpty() } ?: return null
        // An effect without a figure shows nothing rather than the missing text.
        return effects.magnitudeText(isCellDisplay).valueOr(null)
    }
}

internal class ItemValueSource<I : AffectingItemInfo, T>(
    description: String,
    private val value: @Composable (I) -> T?,
    private val format: (T) -> String,
) : DisplayedEffectSource<I>(description) {
    @Composable
    override fun valueOrMissingText(fit: Fit, affectingItemInfo: I, isCellDisplay: Boolean): ValueOrMissing? =
        value(affectingItemInfo)?.let(format).valueOr(null)
}

// Sources that show a value of the item itself rather than an effect of it on the fit; they only go in the tooltip.
private val DisplayedEffectSource<*>.isItemProperty
    get() = this is BoosterPropertyEffectSource<*> || this is ChargePropertyEffectSource<*>

private class ShownSource(val source: DisplayedEffectSource<*>, val cell: ValueOrMissing?, 
                         val tooltip: ValueOrMissing?) {
    // For example, "+5% armor HP" for a value. A missing text stands alone.
    val cellText get() = cell?.let { if (it is Value) "${it.text} ${source.description}" else it.text }
}

@Composable
private fun <I : AffectingItemInfo> I.shown(sources: Array<out DisplayedEffectSource<I>>) = sources.map {
    // Each source is evaluated twice, once at cell precision and once at tooltip precision.
    ShownSource(it, it.valueOrMissingText(fit, this, isCellDisplay = true), it.valueOrMissingText(fit, this, false))
}

// The tooltip lists the values; only when there are none, the reasons why
private fun textAndTooltip(text: String, shown: List<ShownSource>): TextAndTooltip {
    val withTooltip = shown.filter { it.tooltip != null }
    // The filter above guarantees every tooltip here is non-null.
    val rows = (withTooltip.filter { it.tooltip is Value }.ifEmpty { withTooltip }).map {
        "${it.source.description.replaceFirstChar(Char::uppercase)}: ${it.tooltip!!.text}"
    }
    if (rows.isEmpty()) return TextAndTooltip(text)
    val content: @Composable () -> Unit = { Column { rows.forEach { Text(it) } } }
    return TextAndTooltip(text, content)
}

/** The cell shows the first source's value, or why it has none; the tooltip shows all the sources. */
@Composable
fun <I : AffectingItemInfo> I.withMergedMainSource(vararg sources: DisplayedEffectSource<I>): TextAndTooltip? {
    val shown = shown(sources)
    // Only the first source decides the cell, even when it is Missing and later ones have values.
    // Null if it has neither.
    val text = shown.firstOrNull()?.cellText ?: return null
    return textAndTooltip(text, shown)
}

@Composable
fun <I : AffectingItemInfo> I.withoutMainSource(vararg sources: DisplayedEffectSource<I>): TextAndTooltip? =
    withoutMainSource(null, *sources)

/** The cell lists the values of all the effects, or [missingText] when none has a value. */
@Composable
fun <I : AffectingItemInfo> I.withoutMainSource(
    missingText: String?,
    vararg sources: DisplayedEffectSource<I>
): TextAndTooltip? {
    val shown = shown(sources)
    // Missing texts and the item's own properties are left out of the cell, though the tooltip
    // still shows them.
    val values = shown.filter { it.cell is Value && !it.source.isItemProperty }
    // Values are joined with ", ". When none has a value, missingText is used, and with no
    // missingText either the result is null.
    val text = values.joinToString { it.cellText!! }.ifEmpty { null } ?: missingText ?: return null
    return textAndTooltip(text, shown)
}
