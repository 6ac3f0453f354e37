/*
 * Sets up the application context and the window-level composition locals that UI and storage
 * tests need. initializeTestContext installs test settings and then blocks until IxlavikContext is
 * initialized. It uses a fits file and tournaments directory under the given directory, plus game
 * data that is already loaded. ProgramWindowLocals wraps test content in the locals a program
 * window provides, so window content can be composed on its own.
 */
package ixlavik

import androidx.compose.material.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import compose.utils.KeyShortcutsManager
import compose.utils.localKeyShortcutsManager
import eve.data.EveData
import ixlavik.ui.FitOpenerInNewWindowOnly
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.localFitOpener
import ixlavik.ui.localSnackbarHost
import ixlavik.ui.widgets.ProvideStandardDialogs
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking

/** Initializes [IxlavikContext] with test settings and the fits and tournaments stored in [dir]; returns [dir]. */
fun initializeTestContext(
    dir: File = Files.createTempDirectory("ixlavik-test").toFile(),
    eveData: EveData = EveData.load(),
): File {
    IxlavikContext.settings = IxlavikSettings.forTest()
    runBlocking {
        // Blocks until initialization finishes, so the context is ready when the function returns.
        IxlavikContext.initialize(
            fitsFile = File(dir, "fits.dat"),
            tournamentsDirectory = File(dir, "tournaments"),
            eveDataDeferred = CompletableDeferred(eveData),
            isRunningTest = true,
            onProgress = { },
        )
    }
    return dir
}

/** Provides what a program window provides to its content: window manager, fit opener, snackbar host, key shortcuts, theme and dialogs. */
@Composable
fun ProgramWindowLocals(content: @Composable () -> Unit) {
    // Remembered so recomposition keeps one window manager, which the fit opener below also uses.
    val windowManager = remember { IxlavikWindowManager(IxlavikContext.settings) }
    CompositionLocalProvider(
        localIxlavikWindowManager provides windowManager,
        localFitOpener provides FitOpenerInNewWindowOnly(windowManager),
        localSnackbarHost provides remember { SnackbarHostState() },
        localKeyShortcutsManager provides remember { KeyShortcutsManager() },
    ) {
        IxlavikTheme {
            ProvideStandardDialogs(content)
        }
    }
}
