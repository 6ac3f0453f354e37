/*
 * Describes keyboard shortcuts as a key plus an exact set of modifiers, and tests Compose key
 * events against them. A modifier matcher is immutable: each builder call returns a new matcher
 * with one more flag set, starting from None. A shortcut holds one or more key and matcher pairs,
 * and plus joins them so that any one matching pair is enough.
 */
package compose.input

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import org.jetbrains.skiko.OS
import org.jetbrains.skiko.hostOs

class KeyboardModifierMatcher private constructor(
    private val shift: Boolean,
    private val alt: Boolean,
    private val cmd: Boolean,
) {
    fun shift() = KeyboardModifierMatcher(true, alt, cmd)
    fun alt() = KeyboardModifierMatcher(shift, true, cmd)
    fun cmd() = KeyboardModifierMatcher(shift, alt, true)

    // "Cmd" is Meta on macOS and Ctrl elsewhere; the modifiers must match exactly.
    fun matches(event: KeyEvent): Boolean {
        // On macOS the Cmd role is played by Meta and Ctrl is the other key; elsewhere the roles
        // swap, so Command means Ctrl+W off macOS and Cmd+W on it.
        val mac = hostOs == OS.MacOS
        val cmdPressed = if (mac) event.isMetaPressed else event.isCtrlPressed
        val otherPressed = if (mac) event.isCtrlPressed else event.isMetaPressed
        // The other platform key must be up, so on macOS Ctrl+Cmd+W matches no shortcut here.
        return event.isShiftPressed == shift && event.isAltPressed == alt && cmdPressed == cmd && !otherPressed
    }

    companion object {
        val None = KeyboardModifierMatcher(false, false, false)
        val Command = None.cmd()
        fun shift() = None.shift()
        fun alt() = None.alt()
        fun cmd() = Command
    }
}

class KeyShortcut private constructor(private val alternatives: List<Pair<Key, KeyboardModifierMatcher>>) {
    constructor(key: Key, modifierMatcher: KeyboardModifierMatcher = KeyboardModifierMatcher.None) :
        this(listOf(key to modifierMatcher))

    fun matches(event: KeyEvent) = alternatives.any { (key, matcher) -> event.key == key && matcher.matches(event) }

    /**
     * Concatenates both lists in order, keeping duplicates, so a+b matches whatever a or b
     * matches.
     */
    operator fun plus(other: KeyShortcut) = KeyShortcut(alternatives + other.alternatives)

    companion object {
        val closeUi = KeyShortcut(Key.W, KeyboardModifierMatcher.Command)
        val closeAllUi = KeyShortcut(Key.W, KeyboardModifierMatcher.shift().cmd())
        val esc = KeyShortcut(Key.Escape)
        // Each call builds a new shortcut that matches either Enter key with no modifiers.
        fun anyEnter() = KeyShortcut(Key.Enter) + KeyShortcut(Key.NumPadEnter)
    }
}
