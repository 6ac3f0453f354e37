/*
 * Holds an exception type for application bugs and a memoize wrapper that caches each argument's
 * result in an unsynchronized HashMap.
 */
package ixlavik.fitting.utils

class AppBugException(message: String) : RuntimeException(message)

fun <A, R> memoize(f: (A) -> R): (A) -> R {
    val cache = HashMap<A, R>()
    return { a -> if (a in cache) cache.getValue(a) else f(a).also { cache[a] = it } }
}
