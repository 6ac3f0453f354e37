package ixlavik.ui.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * A pane of a window that lists its panes by title and icon.
 */
interface PaneDescriptor {
    val title: String
    /**
     * The icon draws with the modifier the caller passes in.
     */
    val icon: @Composable (Modifier) -> Unit
}
