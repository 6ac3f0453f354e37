package compose.utils

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import compose.input.KeyShortcut

class KeyShortcutsManager {
    private val shortcuts = mutableListOf<Pair<KeyShortcut, () -> Unit>>()

    // Returns the function that unregisters the shortcut.
    fun register(shortcut: KeyShortcut, action: () -> Unit): () -> Unit {
        val entry = shortcut to action
        shortcuts.add(entry)
        return { shortcuts.remove(entry) }
    }

    // A matching shortcut consumes both key down and key up, but acts on key down.
    fun onKeyEvent(event: KeyEvent): Boolean {
        // The most recently registered match wins, so a later registration overrides an earlier
        // one for the same keys.
        val action = shortcuts.lastOrNull { it.first.matches(event) }?.second ?: return false
        if (event.type == KeyEventType.KeyDown) action()
        return true
    }
}

/**
 * Static local: it must be provided above every reader, or reading it throws.
 */
val localKeyShortcutsManager = staticCompositionLocalOf<KeyShortcutsManager> { error("No KeyShortcutsManager provided") }
