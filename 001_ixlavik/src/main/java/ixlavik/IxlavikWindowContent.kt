/*
 * Wraps each window's content in the shared frame. Composition locals expose the AWT window, key
 * shortcuts, fit opener and snackbar host to the content, which is drawn inside the theme, a
 * surface and the standard dialogs. Two helpers add window-level behavior: one paints the AWT
 * window with the theme background, and the other turns a dp minimum size into a pixel minimum.
 */
package ixlavik

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.MaterialTheme
import androidx.compose.material.SnackbarHost
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowScope
import androidx.compose.ui.window.WindowState
import compose.utils.KeyShortcutsManager
import compose.utils.localKeyShortcutsManager
import compose.utils.localWindow
import ixlavik.ui.FitOpenerInNewWindowOnly
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.applicationUiScale
import ixlavik.ui.localFitOpener
import ixlavik.ui.localSnackbarHost
import ixlavik.ui.widgets.ProvideStandardDialogs
import java.awt.Dimension
import kotlin.math.roundToInt

@Composable
fun ixlavikWindowContent(
    state: WindowState,
    windowScope: FrameWindowScope,
    shortcutsManager: KeyShortcutsManager,
    fitOpener: FitOpenerInNewWindowOnly,
    content: @Composable FrameWindowScope.() -> Unit,
) {
    // Remembered so the same host lasts across recompositions; it is both provided as
    // localSnackbarHost and drawn below, so snackbars shown through the local appear in this
    // window.
    val snackbarHostState = remember { SnackbarHostState() }
    CompositionLocalProvider(
        localWindow provides windowScope.window,
        localKeyShortcutsManager provides shortcutsManager,
        localFitOpener provides fitOpener,
        localSnackbarHost provides snackbarHostState,
    ) {
        IxlavikTheme {
            Surface(Modifier.fillMaxSize()) {
                ProvideStandardDialogs {
                    Box(Modifier.fillMaxSize()) {
                        windowScope.content()
                        // Placed after the content so it draws on top of it, at the bottom center
                        // of the box.
                        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter))
                    }
                }
            }
        }
    }
}

// Closing a window disposes its Compose layer before the AWT window hides, showing the AWT
// background for a moment; giving it the theme's background color hides that.
@Composable
fun WindowScope.windowBackgroundFlashingOnCloseWorkaround() {
    IxlavikTheme {
        val background = MaterialTheme.colors.background.toArgb()
        SideEffect {
            // SideEffect runs after each successful composition, so the AWT background follows the
            // theme's current background; the true flag keeps the color's alpha byte.
            window.background = java.awt.Color(background, true)
        }
    }
}

@Suppress("RedundantSuspendModifier")
suspend fun FrameWindowScope.ixlavikWindowSizeEffect(minimumSize: DpSize?) {
    // Null leaves the window's current minimum size untouched.
    if (minimumSize == null) return
    // Example: 400×300 dp with a UI scale of 1.5 gives a minimum of 600×450 pixels.
    window.minimumSize = Dimension(
        (minimumSize.width.value * applicationUiScale).roundToInt(),
        (minimumSize.height.value * applicationUiScale).roundToInt(),
    )
}
