package ixlavik.ui

/**
 * Gives the completions of a query, best first.
 */
typealias AutoSuggestCompletionProvider<T> = suspend (String) -> List<T>
