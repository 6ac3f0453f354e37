package compose.widgets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.ViewConfiguration

// A small touch slop, so that dragging a row to reorder starts right away.
@Composable
fun ViewConfigurationForDragToReorder(): ViewConfiguration {
    val base = LocalViewConfiguration.current
    // Rebuilt only when the surrounding configuration changes. Every other value is delegated to
    // it.
    return remember(base) {
        object : ViewConfiguration by base {
            /**
             * For example, a slop of 18 px becomes 4.5 px.
             */
            override val touchSlop: Float get() = base.touchSlop / 4
        }
    }
}
