/*
 * Checks the exact text produced by the number and time formatters, by the attribute-unit
 * formatter, and by ValueByEnum's lookup and equality.
 */
package eve.data

import eve.data.utils.ValueByEnum
import eve.data.utils.valueByEnum
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals

class FormatsTest {
    @Test
    fun `formatters show the figures the stats panels expect`() {
        // 12,499,000 is 12.499M, which rounds to three significant figures as 12.5M. 999,999
        // rounds up into the next unit and prints as 1M, not 1000k.
        assertEquals("12.5M ISK", 12_499_000.0.asIsk())
        // Passing false leaves off the " ISK" suffix and keeps the unit letter.
        assertEquals("3.5k", 3_500.0.asIsk(false))
        assertEquals("1M ISK", 999_999.0.asIsk())
        assertEquals("950 ISK", 950.0.asIsk())
        // 1,234 shortens to 1.23k, also at three significant figures.
        assertEquals("1.23k HP", 1_234.0.asHitPoints(true))
        assertEquals("125 m", 125.0.asSignatureRadius(true))
        // Capacitor energy keeps all four digits with a thousands separator, while the per-second
        // form below rounds to three figures: 12.34 → 12.3 and 2.449 → 2.45.
        assertEquals("1,375 GJ", 1_375.0.asCapacitorEnergy())
        assertEquals("12.3 GJ/s", 12.34.asCapacitorEnergyPerSecond())
        assertEquals("2.45 GJ/s", 2.449.asCapacitorEnergyPerSecond())
        // Below 1,000 m the value stays in metres; 12,500 m switches to km.
        assertEquals("850 m", 850.0.asDistance())
        assertEquals("12.5 km", 12_500.0.asDistance())
        // 1.5e8 m is 150,000 km. With includeAu false it stays in km even at this size.
        assertEquals("150,000 km", 1.5e8.asDistance(includeAu = false))
        // Half of the 149,597,870,700 m astronomical unit prints as 0.5 AU once includeAu is true.
        assertEquals("0.5 AU", (0.5 * 149_597_870_700.0).asDistance(includeAu = true))
        assertEquals("25%", 0.25.fractionAsPercentage(0))
        // A resonance r is shown as resistance 1 − r, so 0.8 → 20%. The precision is an upper
        // bound: 0.875 gives 12.5% rather than 12.50%.
        assertEquals("20%", 0.8.resonanceAsResistancePercentageWithPrecisionAtMost(0))
        assertEquals("12.5%", 0.875.resonanceAsResistancePercentageWithPrecisionAtMost(2))
        // 150,000 ms is 2 min 30 s. Below, 3,900,000 ms is exactly 65 min and prints as 1h 5m.
        assertEquals("2m 30s", 150_000.0.millisAsTime())
        assertEquals("45s", 45_000.0.millisAsTime())
        assertEquals("1h 5m", 3_900_000.0.millisAsTime())
        assertEquals("0.52", toDecimalWithSignificantDigitsAtMost(0.5234, 2))
        // Two significant digits of 12,345 give 12,000, printed with a separator.
        assertEquals("12,000", toDecimalWithSignificantDigitsAtMost(12_345.0, 2))
    }

    @Test
    fun `raw attribute values carry the attribute's unit`() {
        // Builds an Attribute in which only the unit varies between the three checks.
        fun attribute(unit: String) = Attribute<Double>(1, "a", "A", unit, false, 0.0, true, null)
        // The "m" unit follows a space, "%" is attached directly, and an empty unit leaves the
        // bare number. 0.001234 keeps three significant figures.
        assertEquals("1,500.5 m", rawAttributeValueToStringWithUnits(1500.5, attribute("m")))
        assertEquals("25%", rawAttributeValueToStringWithUnits(25.0, attribute("%")))
        assertEquals("0.00123", rawAttributeValueToStringWithUnits(0.001234, attribute("")))
    }

    @Test
    fun `ValueByEnum indexes by ordinal and compares by content`() {
        // The lambda runs once per DamageType constant in ordinal order. The stored values are
        // therefore the name lengths in that order, and EXPLOSIVE's 9 comes last.
        val byType = valueByEnum { type: DamageType -> type.name.length }
        assertEquals(listOf(2, 7, 7, 9), byType.values)
        assertEquals(9, byType[DamageType.EXPLOSIVE])
        // Equality and hashCode follow the stored contents, so an instance built from an equal
        // array matches. Changing one element makes it unequal.
        assertEquals(byType, ValueByEnum<DamageType, Int>(arrayOf(2, 7, 7, 9)))
        assertEquals(byType.hashCode(), ValueByEnum<DamageType, Int>(arrayOf(2, 7, 7, 9)).hashCode())
        assertNotEquals(byType, ValueByEnum<DamageType, Int>(arrayOf(2, 7, 7, 8)))
    }
}
