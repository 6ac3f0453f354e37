package ixlavik.utils

import androidx.compose.ui.Modifier
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Returns this modifier unchanged when the condition is false.
 */
inline fun Modifier.thenIf(condition: Boolean, block: Modifier.() -> Modifier): Modifier =
    if (condition) block() else this

/**
 * The order of meta groups by id when listing item variants: Tech I, Tech II, Storyline, Faction,
 * Deadspace, Officer, then the rest.
 */
val metaGroupOrder: Map<Int, Int> = listOf(1, 2, 3, 4, 6, 5, 14, 15, 17, 19).withIndex().associate { (order, id) -> id to order }

/**
 * How many times each tagged composable was recomposed; for tests that check recomposition.
 */
object CompositionCounters {
    private val counts = ConcurrentHashMap<String, AtomicInteger>()

    fun recomposed(tag: String) {
        // On a ConcurrentMap, getOrPut keeps the counter already stored, so concurrent first calls
        // share one counter.
        counts.getOrPut(tag) { AtomicInteger() }.incrementAndGet()
    }

    /**
     * A tag never recomposed counts 0.
     */
    fun count(tag: String): Int = counts[tag]?.get() ?: 0
}
