/*
 * Holds a value on success or an error on failure. isSuccess tells which, since a successful value
 * may itself be null.
 */
package ixlavik.utils

/**
 * Either a value or an error.
 */
class ValueOrError<out T, out E> private constructor(val value: T?, val error: E?, val isSuccess: Boolean) {
    companion object {
        fun <T, E> success(value: T) = ValueOrError<T, E>(value, null, true)
        fun <T, E> failure(error: E) = ValueOrError<T, E>(null, error, false)
    }
}
