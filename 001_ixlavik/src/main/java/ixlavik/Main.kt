/*
 * Starts the application. It exits if another instance is already running, starts loading EVE data
 * in the background while settings load, and shows an undecorated progress window. That window
 * initializes the shared context, starts price updates, warms up on the Swing thread, and then
 * swaps itself for the window manager, which shows the real windows. When the Compose application
 * ends, the context and settings are closed before the process exits.
 */
package ixlavik

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import eve.data.EveData
import ixlavik.ui.IxlavikTheme
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext
import kotlin.system.exitProcess

fun main() {
    // Exits with status 0 when ensureFirstAppInstance returns false, before any files, data or
    // windows are touched.
    if (!SingleAppInstanceManager.ensureFirstAppInstance("Ixlavik"))
        exitProcess(0)

    USER_FILES_DIR.mkdirs()
    // Started before settings load so the two overlap; the deferred is handed to
    // IxlavikContext.initialize by the progress window.
    val eveDataDeferred = GlobalScope.async(Dispatchers.IO) { EveData.load() }
    val settings = IxlavikSettings.load()
    IxlavikContext.settings = settings

    // exitProcessOnExit = false makes application return here when it ends, so the cleanup below
    // runs.
    application(exitProcessOnExit = false) {
        // Null until the progress window finishes; setting it recomposes and replaces the progress
        // window with the manager's windows.
        var windowManager by remember { mutableStateOf<IxlavikWindowManager?>(null) }
        when (val manager = windowManager) {
            null -> ProgressWindow(
                eveDataDeferred = eveDataDeferred,
                onReady = {
                    windowManager = IxlavikWindowManager(settings).also {
                        // Registered only once the manager exists, so the callback always has a
                        // manager to act on.
                        SingleAppInstanceManager.setBringToFrontCallback(it::bringMainWindowToFront)
                    }
                },
                onCloseRequest = ::exitApplication,
            )
            else -> CompositionLocalProvider(localIxlavikWindowManager provides manager) {
                manager.windows(onExit = ::exitApplication)
            }
        }
    }

    // Reached only after application has returned, that is after exitApplication.
    IxlavikContext.close()
    settings.close()
    // settings.close() lets its writer store the last change, which can take it up to about a second
    Thread.sleep(1500)
    exitProcess(0)
}

@Composable
private fun ProgressWindow(
    eveDataDeferred: Deferred<EveData>,
    onReady: () -> Unit,
    onCloseRequest: () -> Unit,
) {
    // Starts as "Starting", then shows each onProgress message and finally "Warming up".
    var progressText by remember { mutableStateOf("Starting") }
    Window(
        onCloseRequest = onCloseRequest,
        state = rememberWindowState(position = WindowPosition(Alignment.Center), size = DpSize(360.dp, 120.dp)),
        title = "Ixlavik",
        undecorated = true,
        resizable = false,
    ) {
        // Read during composition, since the effect below can't read composition locals.
        val density = LocalDensity.current
        IxlavikTheme {
            Surface(Modifier.fillMaxSize()) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text("Ixlavik", style = MaterialTheme.typography.h6)
                    Text(progressText)
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
            }
        }
        // Keyed on Unit so the startup sequence runs once while this window is composed.
        LaunchedEffect(Unit) {
            // Initialization runs off the UI thread so the progress window keeps drawing.
            withContext(Dispatchers.Default) {
                IxlavikContext.initialize(eveDataDeferred = eveDataDeferred, onProgress = { progressText = it })
            }
            // Launched in GlobalScope so it outlives this effect, which is cancelled when the
            // progress window leaves composition after onReady.
            GlobalScope.launch(Dispatchers.IO) { keepEveItemPricesUpdated(this) }
            progressText = "Warming up"
            withContext(Dispatchers.Swing) {
                IxlavikContext.warmup(density)
            }
            // Switches the application to the window manager, which removes this window.
            onReady()
        }
    }
}
