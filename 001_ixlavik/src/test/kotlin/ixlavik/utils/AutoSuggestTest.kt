/*
 * Checks autoSuggest, which builds a suspend search function over a list. It also checks the
 * wrappers around it: filtering, a fixed result for blank queries and building the function on a
 * background thread.
 */
package ixlavik.utils

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class AutoSuggestTest {
    private val names = listOf("Caracal Navy Issue", "Navy Cap Booster 400", "Caracal", "Warrior II", "Hobgoblin I")

    @Test
    fun prefixMatchesComeFirstThenWordMatches() = runBlocking {
        val suggest = autoSuggest(names, minChars = 2, selector = { it })
        // Navy Cap Booster 400 starts with the query, so it leads; Caracal Navy Issue only has the
        // query as a later word.
        assertEquals(listOf("Navy Cap Booster 400", "Caracal Navy Issue"), suggest("navy"))
        // Query words match in any order.
        assertEquals(listOf("Caracal Navy Issue"), suggest("issue nav"))
        assertEquals(listOf("Caracal Navy Issue", "Caracal"), suggest("cara"))
    }

    @Test
    fun comparatorOrdersWithinEqualMatches() = runBlocking {
        val suggest = autoSuggest(names, minChars = 2, selector = { it }, comparator = compareBy { it.length })
        // The comparator sorts by length among prefix matches, and word matches still come after
        // them.
        assertEquals(listOf("Caracal", "Caracal Navy Issue", "Navy Cap Booster 400"), suggest("ca"))
        assertEquals(listOf("Navy Cap Booster 400", "Caracal Navy Issue"), suggest("navy"))
    }

    @Test
    fun pluralFormsOnlyWhenAsked() = runBlocking {
        assertEquals(listOf("Warrior II"), autoSuggest(names, 2, { it }, includePluralForms = true)("warriors"))
        assertEquals(emptyList(), autoSuggest(names, 2, { it })("warriors"))
    }

    @Test
    fun shortQueriesFilteringAndEmptyQuery() = runBlocking {
        val suggest = autoSuggest(names, minChars = 3, selector = { it })
        // Two characters are below minChars = 3, so nothing is suggested.
        assertEquals(emptyList(), suggest("ca"))
        assertEquals(listOf("Caracal"), filterResults(suggest) { !it.contains("Navy") }("car"))
        // A blank query gets the given list instead of a search.
        assertEquals(listOf("all"), suggest.onEmptyQueryReturn { listOf("all") }(" "))
        assertEquals(listOf("Hobgoblin I"), onBackgroundThread { suggest }.getOrWaitForCompleted()("hob"))
    }
}
