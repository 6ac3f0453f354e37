package ixlavik.ui.market

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import ixlavik.AwtWindowHolder
import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.IxlavikSettings
import ixlavik.IxlavikWindow
import ixlavik.localIxlavikWindowManager
import ixlavik.rememberWindowStateAndUpdateSettings

/**
 * The market tree window. Its items are added to the fit of the window it was last shown from; when that is
 * the main window (or it was opened at start-up), to whichever fit the main window shows.
 */
@Stable
class MarketTreeWindow(
    private val settings: IxlavikSettings.WindowSettingsWithOpenState,
    private val mainWindowFitHandle: () -> FitHandle?,
) {
    private var open by mutableStateOf(settings.open)
    // Null to follow the main window's fit
    private var fitHandle by mutableStateOf<FitHandle?>(null)
    private val awtWindow = AwtWindowHolder()

    fun show(fitHandle: FitHandle?) {
        // A handle equal to the main window's fit is kept as null, so the target keeps following
        // the main window when it switches fits.
        this.fitHandle = fitHandle?.takeIf { it != mainWindowFitHandle() }
        // Showing an open window only raises it. Opening also stores the state, which seeds the
        // open flag at the next start-up.
        if (open) {
            awtWindow.bringToFront()
        } else {
            open = true
            settings.open = true
        }
    }

    fun close() {
        open = false
        settings.open = false
    }

    @Composable
    fun Window() {
        if (!open) return
        IxlavikWindow(
            onCloseRequest = ::close,
            state = rememberWindowStateAndUpdateSettings(
                windowSettings = settings,
                defaultPosition = { WindowPosition.PlatformDefault },
                defaultSize = { DpSize(420.dp, 720.dp) },
            ),
            title = "Market",
        ) {
            awtWindow.Register(window)
            val fits = IxlavikContext.fits
            // Read so that a deleted fit is no longer the target
            fits.handlesKey
            // Null when the handle no longer maps to the very same object in the fit list, so
            // items are never added to a deleted fit.
            val target = (fitHandle ?: mainWindowFitHandle())?.takeIf { fits.handleById(it.fitId) === it }
            MarketTreeContent(target)
        }
    }
}

@Composable
fun rememberShowMarketWindow(fitHandle: FitHandle?): () -> Unit {
    val windowManager = localIxlavikWindowManager.current
    // Keyed so the returned lambda stays the same between recompositions until the window manager
    // or fit changes.
    return remember(windowManager, fitHandle) { { windowManager.marketTreeWindow.show(fitHandle) } }
}
