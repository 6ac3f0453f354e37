/*
 * Turns Double values into display strings for ISK, hit points, distances, capacitor, percentages,
 * durations and attribute values. Most helpers go through the private format, which groups
 * thousands with commas in US symbols and caps the number of fraction digits. roundToSignificant
 * trims a value to a count of significant digits before formatting, and compact then scales it by
 * a thousand-based suffix.
 */
package eve.data

import java.math.BigDecimal
import java.math.MathContext
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToLong

private const val METERS_PER_AU = 149_597_870_700.0

/**
 * The pattern #,##0 keeps at least one integer digit and drops trailing fraction zeros, so 1234.5
 * with 2 digits gives "1,234.5". When a small negative rounds to "-0", the result is replaced by
 * "0".
 */
private fun Double.format(maxFractionDigits: Int): String {
    val format = DecimalFormat("#,##0", DecimalFormatSymbols(Locale.US))
    format.maximumFractionDigits = maxFractionDigits
    return format.format(this).let { if (it == "-0") "0" else it }
}

/**
 * Rounds through BigDecimal with a MathContext of the given precision. Zero, NaN and infinities
 * are returned unchanged, because BigDecimal cannot represent non-finite values.
 */
private fun Double.roundToSignificant(digits: Int) =
    if (isFinite() && this != 0.0) BigDecimal(this).round(MathContext(digits)).toDouble() else this

/**
 * Allowing 15 fraction digits keeps whatever the rounding left, so 0.0123456 with 3 digits gives
 * "0.0123".
 */
fun toDecimalWithSignificantDigitsAtMost(value: Double, digits: Int): String = value.roundToSignificant(digits).format(15)

// 12_345_678.0 -> "12.3M"
private fun Double.compact(): String {
    // Rounding before the suffix is chosen makes 999_999 become 1.0E6, so it shows as "1M" rather
    // than "1,000k".
    val rounded = roundToSignificant(3)
    val (divisor, suffix) = when {
        abs(rounded) >= 1e12 -> 1e12 to "T"
        abs(rounded) >= 1e9 -> 1e9 to "B"
        abs(rounded) >= 1e6 -> 1e6 to "M"
        abs(rounded) >= 1e3 -> 1e3 to "k"
        else -> 1.0 to ""
    }
    return (rounded / divisor).format(2) + suffix
}

fun Double.asIsk(withUnits: Boolean = true) = compact() + if (withUnits) " ISK" else ""

fun Double.asHitPoints(withUnits: Boolean) = compact() + if (withUnits) " HP" else ""

fun Double.asSignatureRadius(withUnits: Boolean) = format(1) + if (withUnits) " m" else ""

fun Double.asCapacitorEnergy() = format(1) + " GJ"

/**
 * Magnitudes below 10 get two decimals and others get one, so 3.456 gives "3.46 GJ/s" and 12.34
 * gives "12.3 GJ/s".
 */
fun Double.asCapacitorEnergyPerSecond() = format(if (abs(this) < 10) 2 else 1) + " GJ/s"

/**
 * Thresholds are checked from the largest down. With includeAu, 0.1 AU and above shows in AU, and
 * 100,000 m and above shows in whole km. From 1,000 m it shows km with one decimal, so 1500.0
 * gives "1.5 km", and anything smaller shows whole metres.
 */
fun Double.asDistance(includeAu: Boolean = false) = when {
    includeAu && abs(this) >= 0.1 * METERS_PER_AU -> (this / METERS_PER_AU).format(2) + " AU"
    abs(this) >= 100_000 -> (this / 1000).format(0) + " km"
    abs(this) >= 1000 -> (this / 1000).format(1) + " km"
    else -> format(0) + " m"
}

/**
 * Unlike format, String.format keeps trailing zeros and adds no grouping, so 0.25 with precision 1
 * gives "25.0%".
 */
fun Double.fractionAsPercentage(precision: Int) = String.format(Locale.US, "%.${precision}f%%", this * 100)

/**
 * The resistance is one minus the resonance, so 0.3 gives "70%".
 */
fun Double.resonanceAsResistancePercentageWithPrecisionAtMost(precision: Int) = ((1 - this) * 100).format(precision) + "%"

/**
 * Rounds to whole seconds first, then shows at most two units and drops the smallest remainder.
 * For example, 3_725_000 ms becomes 3725 s, which shows as "1h 2m" and leaves out the 5 s.
 */
fun Double.millisAsTime(): String {
    val seconds = (this / 1000).roundToLong()
    val h = seconds / 3600
    val m = seconds % 3600 / 60
    val s = seconds % 60
    return when {
        h > 0 -> "${h}h ${m}m"
        m > 0 -> "${m}m ${s}s"
        else -> "${s}s"
    }
}

fun rawAttributeValueToStringWithUnits(value: Double, attribute: Attribute<*>): String {
    // Zero and magnitudes of at least 1 get up to two decimals. Smaller magnitudes keep 3
    // significant digits so that 0.000456 does not show as "0".
    val number = if (abs(value) >= 1 || value == 0.0) value.format(2) else toDecimalWithSignificantDigitsAtMost(value, 3)
    return when (attribute.unit) {
        "" -> number
        "%" -> "$number%"
        else -> "$number ${attribute.unit}"
    }
}
