package eve.data.ordering

import eve.data.BoosterType
import eve.data.EveItemType
import eve.data.ImplantType

// Each comparator orders the items of its family by one key; items outside the family have no key and come first,
// so a chained comparator decides between them.
private fun <T : EveItemType> keyComparator(key: (String) -> Int?) = compareBy<T, Int?>(nullsFirst()) { key(it.name) }

/**
 * Returns null instead of -1 for a word not in the list, so the item gets no key and sorts with
 * items outside the family.
 */
private fun indexOf(word: String?, words: List<String>) = words.indexOf(word).takeIf { it >= 0 }

/**
 * Captures the digits after an upper-case code with an optional hyphen at the end of the name:
 * "RS-603" gives 603, and a name not ending so gets no key.
 */
private val IMPLANT_NUMBER = Regex("[A-Z]+-?(\\d+)$")
/**
 * List order is the sort order, here and in the lists below.
 */
private val LEARNING_GRADES = listOf("Basic", "Standard", "Improved", "Advanced", "Elite")
private val PIRATE_GRADES = listOf("Low-grade", "Mid-grade", "High-grade")
private val PIRATE_SLOTS = listOf("Alpha", "Beta", "Gamma", "Delta", "Epsilon", "Omega")
private val CLASSIC_BOOSTER_GRADES = listOf("Synth", "Standard", "Improved", "Strong")
private val AGENCY_DOSES = listOf("I", "II", "III", "IV", "V")

/**
 * Needs a grade as the first word and a slot as the last, so both pirate comparators key only
 * names shaped like "Low-grade Crystal Alpha".
 */
private fun isPirateImplant(name: String) = name.substringAfterLast(' ') in PIRATE_SLOTS && name.substringBefore(' ') in PIRATE_GRADES

// "... Repair Systems RS-603" -> 603
val IMPLANT_NUMBERS_COMPARATOR: Comparator<ImplantType> =
    keyComparator { IMPLANT_NUMBER.find(it)?.groupValues?.get(1)?.toInt() }

// "Ocular Filter - Basic" < "Ocular Filter - Standard" < ... < "Ocular Filter - Elite"
val LEARNING_IMPLANTS_COMPARATOR: Comparator<ImplantType> =
    keyComparator { if (" - " in it) indexOf(it.substringAfterLast(" - "), LEARNING_GRADES) else null }

// "Low-grade Crystal Alpha" < "Mid-grade Crystal Alpha" < "High-grade Crystal Alpha"
val SAME_SLOT_PIRATE_IMPLANTS_COMPARATOR: Comparator<ImplantType> =
    keyComparator { if (isPirateImplant(it)) indexOf(it.substringBefore(' '), PIRATE_GRADES) else null }

// "Low-grade Crystal Alpha" < "Low-grade Crystal Beta" < ... < "Low-grade Crystal Omega"
val SAME_TYPE_PIRATE_IMPLANTS_COMPARATOR: Comparator<ImplantType> =
    keyComparator { if (isPirateImplant(it)) indexOf(it.substringAfterLast(' '), PIRATE_SLOTS) else null }

// "Synth Blue Pill Booster" < "Standard ..." < "Improved ..." < "Strong ..."
val CLASSIC_BOOSTER_COMPARATOR: Comparator<BoosterType> =
    keyComparator { if (it.endsWith(" Booster")) indexOf(it.substringBefore(' '), CLASSIC_BOOSTER_GRADES) else null }

// "Agency 'Hardshell' TB3 Dose I" < "Agency 'Hardshell' TB5 Dose II" < ...
val AGENCY_BOOSTER_COMPARATOR: Comparator<BoosterType> =
    keyComparator { if (it.startsWith("Agency ")) indexOf(it.substringAfter(" Dose ", ""), AGENCY_DOSES) else null }
