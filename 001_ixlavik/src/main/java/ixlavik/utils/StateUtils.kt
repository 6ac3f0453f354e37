package ixlavik.utils

import androidx.compose.runtime.MutableState

/**
 * A state that calls [action] with each value set on it.
 */
fun <T> MutableState<T>.onSet(action: (T) -> Unit): MutableState<T> {
    val state = this
    return object : MutableState<T> by state {
        override var value: T
            get() = state.value
            set(value) {
                state.value = value
                // Action runs after the new value is stored.
                action(value)
            }

        /**
         * Without this, the destructured setter would come from the delegate and skip action.
         */
        override fun component2(): (T) -> Unit = { value = it }
    }
}
