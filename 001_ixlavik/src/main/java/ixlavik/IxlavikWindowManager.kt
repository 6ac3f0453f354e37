/*
 * Builds the application's desktop windows on Compose Desktop. Window and dialog wrappers scale
 * density by applicationUiScale and pass key events through shortcut handling before the caller's
 * handlers. A manager composes the main fit window, the tool windows, the settings window and any
 * number of secondary fit windows. Saved bounds seed each WindowState on first composition and are
 * written back to settings through snapshotFlow whenever they change. Secondary fit windows sit in
 * a snapshot list mirrored in settings, and AwtWindowHolder links each composed window to its AWT
 * window so it can be raised.
 */
package ixlavik

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogState
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.DialogWindowScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.rememberDialogState
import androidx.compose.ui.window.rememberWindowState
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.skiko.OS
import org.jetbrains.skiko.hostOs
import compose.input.KeyShortcut
import compose.utils.KeyShortcutsManager
import compose.widgets.ViewConfigurationForDragToReorder
import ixlavik.generated.resources.Res
import ixlavik.generated.resources.window_icon
import ixlavik.ui.FitOpenerInNewWindowOnly
import ixlavik.ui.FitWindowContent
import ixlavik.ui.applicationUiScale
import ixlavik.ui.graphs.GraphsWindow
import ixlavik.optimizer.FitOptimizerWindow
import ixlavik.ui.settings.SettingsWindow
import ixlavik.ui.market.MarketTreeWindow
import ixlavik.ui.tournaments.TournamentWindow
import java.awt.Dimension
import java.awt.EventQueue
import java.awt.GraphicsEnvironment
import java.awt.Toolkit

/**
 * Static composition local with no default: IxlavikWindow reads it, so any composition that
 * reaches IxlavikWindow without a provider above it throws here.
 */
val localIxlavikWindowManager =
    staticCompositionLocalOf<IxlavikWindowManager> {
        error("No WindowManager provided")
    }

/**
 * Given in unscaled dp; enforceGoodInitialState multiplies it by applicationUiScale when it grows
 * a window.
 */
private val DefaultMinWindowSize =
    DpSize(
        width = 200.dp,
        height = 160.dp,
    )

/**
 * Computed once, when this file's top-level values are initialised, from the default screen's
 * bounds minus its insets (such as a taskbar), so a later monitor change does not alter it.
 * Example: 1920x1080 with a 40-high bottom inset gives 1920x1040, so 1f; 1366x768 fails both
 * tests, so 0.75f.
 */
val defaultApplicationUiScale =
    run {
        val gfxConfig = GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration
        val screenSize = gfxConfig.bounds
        val screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(gfxConfig)
        val usableScreenSize =
            Dimension(
                screenSize.width - screenInsets.left - screenInsets.right,
                screenSize.height - screenInsets.top - screenInsets.bottom,
            )
        // Full scale only if the usable screen area is at least 1480 wide and 1480/1.618 high
        with(usableScreenSize) {
            if ((width >= 1480f) && (height >= 914.7095179233621)) {
                1f
            } else {
                0.75f
            }
        }
    }

/**
 * Whenever the position or size of the window is changed, store them in settings.
 */
@Composable
fun rememberWindowStateAndUpdateSettings(
    windowSettings: IxlavikSettings.WindowSettings,
    defaultPosition: () -> WindowPosition,
    defaultSize: () -> DpSize,
    minimumSize: DpSize = DefaultMinWindowSize,
): WindowState {
    // Keyed on windowSettings, so a different settings object produces a fresh state; saved
    // position and size win, and each default lambda is called only when its saved value is null.
    val state =
        remember(windowSettings) {
            val initialPosition = windowSettings.position ?: defaultPosition()
            val initialSize = windowSettings.size ?: defaultSize()
            WindowState(
                position = initialPosition,
                size = initialSize,
            ).also {
                it.enforceGoodInitialState(minimumSize)
            }
        }
    // snapshotFlow emits the current pair once on collection and again on every change; bounds are
    // skipped while minimized so the collapsed window is not stored, and setBounds reads
    // everything from state itself.
    LaunchedEffect(windowSettings, state) {
        snapshotFlow { state.position to state.size }
            .collect { (position, size) ->
                if (!state.isMinimized) {
                    windowSettings.setBounds(state)
                }
            }
    }
    return state
}

/**
 * Grows a specified window size that is smaller than [minimumSize] to at least [minimumSize] scaled by the UI scale.
 */
fun WindowState.enforceGoodInitialState(minimumSize: DpSize) {
    // An unspecified size is left for the platform to choose.
    if (size == DpSize.Unspecified) {
        return
    }
    // The test uses the unscaled minimum while the new bounds use the scaled one. Example: minimum
    // 200x160, scale 0.75, size 100x500: width 100 < 200 triggers, width becomes max(100, 150) =
    // 150, height stays 500.
    if (size.width < minimumSize.width || size.height < minimumSize.height) {
        size =
            DpSize(
                width = size.width.coerceAtLeast(minimumSize.width * applicationUiScale),
                height = size.height.coerceAtLeast(minimumSize.height * applicationUiScale),
            )
    }
}

// No window icon on macOS.
@Composable
private fun defaultWindowIcon(): Painter? {
    if (hostOs == OS.MacOS) {
        return null
    }
    return painterResource(Res.drawable.window_icon)
}

/**
 * Multiplies the enclosing density, so every dp inside is scaled: density 2 with scale 0.75
 * becomes 1.5. It also swaps in a view configuration for drag-to-reorder.
 */
@Composable
fun ProvideWindowCompositionLocals(content: @Composable () -> Unit) {
    val standardDensity = LocalDensity.current.density
    CompositionLocalProvider(
        LocalDensity provides Density(standardDensity * applicationUiScale),
        LocalViewConfiguration provides ViewConfigurationForDragToReorder(),
        content = content,
    )
}

/**
 * Wraps Window so that preview key events are tried, in order, by the caller's handler, the
 * shortcuts registered in this window's manager, closeUi and then closeAllUi; the first that
 * returns true consumes the event. onKeyEvent is passed through unchanged.
 */
@Composable
fun IxlavikWindow(
    onCloseRequest: () -> Unit,
    state: WindowState = rememberWindowState(),
    visible: Boolean = true,
    title: String = "Untitled",
    icon: Painter? = defaultWindowIcon(),
    undecorated: Boolean = false,
    transparent: Boolean = false,
    resizable: Boolean = true,
    enabled: Boolean = true,
    focusable: Boolean = true,
    alwaysOnTop: Boolean = false,
    onPreviewKeyEvent: (KeyEvent) -> Boolean = { false },
    onKeyEvent: (KeyEvent) -> Boolean = { false },
    minimumSize: DpSize? = null,
    content: @Composable FrameWindowScope.() -> Unit,
) {
    val shortcutsManager = remember { KeyShortcutsManager() }
    val windowManager = localIxlavikWindowManager.current
    // Rebuilt only when the window manager changes, so content keeps one opener across
    // recompositions.
    val fitOpener = remember(windowManager) { FitOpenerInNewWindowOnly(windowManager) }
    // Keyed on every value the lambda captures, so a changed onCloseRequest or onPreviewKeyEvent
    // is picked up instead of a stale closure.
    val keyEventHandler =
        remember(onPreviewKeyEvent, shortcutsManager, windowManager, onCloseRequest) {
            { keyEvent: KeyEvent ->
                when {
                    onPreviewKeyEvent(keyEvent) -> true
                    shortcutsManager.onKeyEvent(keyEvent) -> true
                    KeyShortcut.closeUi.matches(keyEvent) -> {
                        /*
                        Call [onCloseRequest] only on key down, and
                        then return true regardless.
                        That way, we will always consume key up events too.
                         */
                        if (keyEvent.type == KeyEventType.KeyDown) {
                            onCloseRequest()
                        }
                        true
                    }

                    // Acts on key down and consumes key up too, like closeUi; when this window is
                    // itself secondary it is closed along with the rest.
                    KeyShortcut.closeAllUi.matches(keyEvent) -> {
                        if (keyEvent.type == KeyEventType.KeyDown) {
                            windowManager.closeAllSecondaryWindows()
                        }
                        true
                    }

                    else -> {
                        false
                    }
                }
            }
        }
    Window(
        onCloseRequest = onCloseRequest,
        state = state,
        visible = visible,
        title = title,
        icon = icon,
        undecorated = undecorated,
        transparent = transparent,
        resizable = resizable,
        enabled = enabled,
        focusable = focusable,
        alwaysOnTop = alwaysOnTop,
        onPreviewKeyEvent = keyEventHandler,
        onKeyEvent = onKeyEvent,
    ) {
        // Only the content sits under the scaled locals; the flashing workaround and the size
        // effect run in the unscaled window scope.
        ProvideWindowCompositionLocals {
            ixlavikWindowContent(state, this, shortcutsManager, fitOpener, content)
        }
        windowBackgroundFlashingOnCloseWorkaround()

        // Updates the window for the minimum size and the current UI scale
        LaunchedEffect(window, minimumSize, applicationUiScale) {
            ixlavikWindowSizeEffect(minimumSize)
        }
    }
}

/**
 * Dialog variant: no shortcut manager, fit opener or minimum-size effect, and Esc closes it as
 * well as closeUi, acting on key down and consuming key up.
 */
@Composable
fun IxlavikDialogWindow(
    onCloseRequest: () -> Unit,
    state: DialogState = rememberDialogState(),
    visible: Boolean = true,
    title: String = "Untitled",
    icon: Painter? = defaultWindowIcon(),
    undecorated: Boolean = false,
    transparent: Boolean = false,
    resizable: Boolean = true,
    enabled: Boolean = true,
    focusable: Boolean = true,
    onPreviewKeyEvent: (KeyEvent) -> Boolean = { false },
    onKeyEvent: (KeyEvent) -> Boolean = { false },
    content: @Composable DialogWindowScope.() -> Unit,
) {
    val keyEventHandler =
        remember(onPreviewKeyEvent, onCloseRequest) {
            { keyEvent: KeyEvent ->
                when {
                    onPreviewKeyEvent(keyEvent) -> true
                    KeyShortcut.closeUi.matches(keyEvent) || KeyShortcut.esc.matches(keyEvent) -> {
                        if (keyEvent.type == KeyEventType.KeyDown) {
                            onCloseRequest()
                        }
                        true
                    }

                    else -> {
                        false
                    }
                }
            }
        }
    DialogWindow(
        onCloseRequest = onCloseRequest,
        state = state,
        visible = visible,
        title = title,
        icon = icon,
        undecorated = undecorated,
        transparent = transparent,
        resizable = resizable,
        enabled = enabled,
        focusable = focusable,
        onPreviewKeyEvent = keyEventHandler,
        onKeyEvent = onKeyEvent,
    ) {
        ProvideWindowCompositionLocals {
            content()
        }
        windowBackgroundFlashingOnCloseWorkaround()
    }
}

/**
 * Holds all window open/closed state in snapshot state, so windows() recomposes and adds or
 * removes windows whenever these fields change.
 */
@Stable
class IxlavikWindowManager(private val settings: IxlavikSettings) {
    /**
     * Not a data class, so list removal and key() match entries by identity, even if two entries
     * had equal settings.
     */
    private class FitWindow(val settings: IxlavikSettings.FitWindowSettings) {
        val awtWindow = AwtWindowHolder()
    }

    private val mainWindow = FitWindow(settings.mainWindow)
    /**
     * Kept in snapshot state so the market tree lambda and the main window content both see a
     * newly selected fit; onFitSelected also writes it to settings.
     */
    private var mainWindowFit by mutableStateOf(settings.mainWindow.fitHandle)
    private val secondaryFitWindows =
        settings.secondaryFitWindows.map(::FitWindow).toMutableStateList()
    /**
     * Given a lambda rather than a value, so the market tree reads the main window's current fit
     * each time it asks.
     */
    val marketTreeWindow = MarketTreeWindow(settings.marketTreeWindow) { mainWindowFit }
    val tournamentWindow = TournamentWindow(settings.tournamentWindow)
    val graphsWindow = GraphsWindow(settings.graphs)
    val fitOptimizerWindow = FitOptimizerWindow()

    /**
     * At most one secondary window per fit handle: an existing one is raised, otherwise settings
     * create the entry that backs the new window.
     */
    fun openFitInSecondaryWindow(fitHandle: FitHandle) {
        val openWindow = secondaryFitWindows.find { it.settings.fitHandle == fitHandle }
        if (openWindow != null)
            openWindow.awtWindow.bringToFront()
        else
            secondaryFitWindows.add(FitWindow(settings.secondaryFitWindows.onWindowAdded(fitHandle)))
    }

    /**
     * Removes the entry from both the composed list and settings so they stay in step; the window
     * disappears on the next recomposition.
     */
    private fun closeSecondaryFitWindow(window: FitWindow) {
        secondaryFitWindows.remove(window)
        settings.secondaryFitWindows.onWindowRemoved(window.settings)
    }

    private var settingsWindowOpen by mutableStateOf(false)

    fun showSettingsWindow() {
        settingsWindowOpen = true
    }

    fun closeAllSecondaryWindows() {
        // Iterates over a copy because closeSecondaryFitWindow removes from the list being walked.
        secondaryFitWindows.toList().forEach(::closeSecondaryFitWindow)
        marketTreeWindow.close()
        tournamentWindow.close()
        graphsWindow.close()
        fitOptimizerWindow.close()
    }

    fun bringMainWindowToFront() {
        mainWindow.awtWindow.bringToFront()
    }

    @Composable
    fun windows(onExit: () -> Unit) {
        IxlavikWindow(
            onCloseRequest = onExit,
            state = rememberWindowStateAndUpdateSettings(
                windowSettings = settings.mainWindow,
                defaultPosition = { WindowPosition(Alignment.Center) },
                defaultSize = { DpSize(1400.dp, 800.dp) },
            ),
            title = "Ixlavik",
        ) {
            // Lets bringMainWindowToFront reach this window's AWT window.
            mainWindow.awtWindow.Register(window)
            FitWindowContent(
                fitHandle = mainWindowFit,
                onFitSelected = {
                    mainWindowFit = it
                    settings.mainWindow.fitHandle = it
                },
            )
        }

        marketTreeWindow.Window()
        tournamentWindow.Window()
        graphsWindow.Window()
        fitOptimizerWindow.Window()

        if (settingsWindowOpen)
            SettingsWindow(onCloseRequest = { settingsWindowOpen = false })

        // Read so that a window whose fit was deleted is closed
        IxlavikContext.fits.handlesKey
        for (fitWindow in secondaryFitWindows) {
            // key ties each window's composition and remembered WindowState to its entry, so
            // removing one window from the middle does not shift state onto the others.
            key(fitWindow) {
                val fitHandle = fitWindow.settings.fitHandle
                if (fitHandle == null) {
                    // The close runs in an effect after composition rather than during it; the
                    // removal then triggers recomposition and this key block leaves. Nothing needs
                    // undoing, so onDispose is empty.
                    DisposableEffect(Unit) {
                        closeSecondaryFitWindow(fitWindow)
                        onDispose { }
                    }
                } else {
                    IxlavikWindow(
                        onCloseRequest = { closeSecondaryFitWindow(fitWindow) },
                        state = rememberWindowStateAndUpdateSettings(
                            windowSettings = fitWindow.settings,
                            defaultPosition = { WindowPosition.PlatformDefault },
                            defaultSize = { DpSize(1100.dp, 800.dp) },
                        ),
                        title = fitHandle.name,
                    ) {
                        fitWindow.awtWindow.Register(window)
                        FitWindowContent(fitHandle = fitHandle)
                    }
                }
            }
        }
    }
}

// A window shown for one fit at a time (graphs, optimizer); showing it for another fit switches it to that fit
class FitToolWindow(
    private val title: (FitHandle) -> String,
    private val state: @Composable () -> WindowState,
    private val content: @Composable (FitHandle) -> Unit,
) {
    /**
     * Null means closed: Window() composes nothing, and show() or close() switch it by setting
     * this field.
     */
    private var fitHandle by mutableStateOf<FitHandle?>(null)
    private val awtWindow = AwtWindowHolder()

    /**
     * Raising is queued on the AWT event thread; if no window is registered when it runs, it does
     * nothing, and a newly set handle makes the window appear on recomposition instead.
     */
    fun show(fitHandle: FitHandle) {
        this.fitHandle = fitHandle
        awtWindow.bringToFront()
    }

    /**
     * Clearing the handle removes the window on the next recomposition, and Register's onDispose
     * then clears the holder.
     */
    fun close() {
        fitHandle = null
    }

    @Composable
    fun Window() {
        // state() is called only while a fit is shown, so any state remembered inside it is
        // created when the window opens.
        val fitHandle = fitHandle ?: return
        IxlavikWindow(onCloseRequest = ::close, state = state(), title = title(fitHandle)) {
            awtWindow.Register(window)
            content(fitHandle)
        }
    }
}

// The AWT window behind a Compose window, so that it can be brought to the front
class AwtWindowHolder {
    /**
     * Non-null only between Register's effect and its disposal.
     */
    private var awtWindow: ComposeWindow? = null

    /**
     * Runs on the AWT event thread via invokeLater: restores a minimized window, raises it and
     * requests focus; with nothing registered it does nothing.
     */
    fun bringToFront() = EventQueue.invokeLater {
        awtWindow?.apply {
            if (isMinimized) isMinimized = false
            toFront()
            requestFocus()
        }
    }

    @Composable
    fun Register(window: ComposeWindow) {
        // Keyed on the window: passing a different ComposeWindow disposes the old effect, clearing
        // the field, before the new one stores its window.
        DisposableEffect(window) {
            awtWindow = window
            onDispose { awtWindow = null }
        }
    }
}
