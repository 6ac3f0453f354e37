package ixlavik.utils

import ixlavik.ui.AutoSuggestCompletionProvider
import kotlin.reflect.KProperty
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

/**
 * Runs in GlobalScope on the Default dispatcher, so no caller's scope cancels it.
 */
fun <T> onBackgroundThread(block: () -> T): Deferred<T> = GlobalScope.async(Dispatchers.Default) { block() }

/**
 * Blocks until the value is computed.
 */
fun <T> Deferred<T>.getOrWaitForCompleted(): T = if (isCompleted) getCompleted() else runBlocking { await() }

/**
 * Lets a Deferred back a "by" property. Each read blocks until the value is computed.
 */
operator fun <T> Deferred<T>.getValue(thisRef: Any?, property: KProperty<*>): T = getOrWaitForCompleted()

/**
 * An index of [items] by the words of their names. A query matches an item when each of its words
 * starts a word of the item's name (or, with [includePluralForms], a plural of one). Items whose
 * name starts with the query come first, then the order of [comparator], or else of [items].
 * Queries shorter than [minChars] match nothing.
 */
fun <T> autoSuggest(
    items: Iterable<T>,
    minChars: Int,
    selector: (T) -> String,
    comparator: Comparator<in T>? = null,
    includePluralForms: Boolean = false,
): AutoSuggestCompletionProvider<T> {
    // Items and names share indices, and the index stores item positions into this list.
    val itemList = items.toList()
    val names = itemList.map { selector(it).lowercase() }
    // (word, item index) pairs sorted by word, so the words with a prefix are one range
    val index = names.flatMapIndexed { itemIndex, name ->
        words(name).flatMap { word -> if (includePluralForms) listOf(word, pluralOf(word)) else listOf(word) }
            .distinct().map { it to itemIndex }
    }.sortedBy { it.first }
    // The words alone, in sorted order, for binary search.
    val wordIndex = index.map { it.first }

    fun itemsWithWordStarting(prefix: String): Set<Int> {
        // A miss returns minus the insertion point minus one, and this turns it into the insertion
        // point. With duplicates, a hit can land mid-run. For [ab, ab, ac] and "ab" it may land at
        // 1, and the loop steps back to 0.
        var from = wordIndex.binarySearch(prefix).let { if (it < 0) -it - 1 else it }
        while (from > 0 && wordIndex[from - 1] == prefix)
            from--
        val result = mutableSetOf<Int>()
        // Because the words are sorted, every word with the prefix follows in one run, and the
        // first word without it ends the search.
        for (i in from until wordIndex.size) {
            if (!wordIndex[i].startsWith(prefix)) break
            result.add(index[i].second)
        }
        return result
    }

    return provider@{ query ->
        val text = query.trim().lowercase()
        if (text.length < minChars)
            return@provider emptyList()
        // Each query word narrows the set. A query with no words, only separators, matches
        // nothing.
        val matches = words(text).map(::itemsWithWordStarting).reduceOrNull { a, b -> a intersect b } ?: emptySet()
        // False sorts before true, so names starting with the query come first. The index is the
        // last tie-break, so items list order decides the rest.
        val order = compareBy<Int> { !names[it].startsWith(text) }.let { byPrefix ->
            if (comparator == null) byPrefix else byPrefix.thenComparator { a, b -> comparator.compare(itemList[a], itemList[b]) }
        }.thenBy { it }
        matches.sortedWith(order).map { itemList[it] }
    }
}

private val wordSeparators = Regex("[\\s\\-/,()']+")

private fun words(text: String) = text.split(wordSeparators).filter { it.isNotEmpty() }

private fun pluralOf(word: String) = when {
    // For example, "box" becomes "boxes", "city" becomes "cities", "day" becomes "days" and "cat"
    // becomes "cats".
    word.endsWith("s") || word.endsWith("x") || word.endsWith("ch") || word.endsWith("sh") -> word + "es"
    word.endsWith("y") && word.length > 1 && word[word.length - 2] !in "aeiou" -> word.dropLast(1) + "ies"
    else -> word + "s"
}

fun <T> filterResults(provider: AutoSuggestCompletionProvider<T>, predicate: (T) -> Boolean): AutoSuggestCompletionProvider<T> =
    { query -> provider(query).filter(predicate) }

/**
 * Gives [items] for a blank query instead of asking the provider.
 */
fun <T> AutoSuggestCompletionProvider<T>.onEmptyQueryReturn(items: () -> List<T>): AutoSuggestCompletionProvider<T> =
    { query -> if (query.isBlank()) items() else this(query) }
