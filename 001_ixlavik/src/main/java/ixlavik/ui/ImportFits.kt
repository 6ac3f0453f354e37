/*
 * Lets the user pick a file and imports the fits in it. The button opens a native file picker, and
 * a chosen file is handed to importFits on a coroutine tied to the button's composition.
 * importFits runs the given reader on the IO dispatcher. A failed read is reported in an error
 * dialog and ends the import. Otherwise any fits that could not be imported are listed, and the
 * whole result is passed to showImportedFits with the snackbar host.
 */
package ixlavik.ui

import androidx.compose.material.IconButton
import androidx.compose.material.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import ixlavik.formats.FitsImportResult
import ixlavik.runCatchingExceptCancellation
import ixlavik.ui.widgets.LocalStandardDialogs
import ixlavik.ui.widgets.StandardDialogs
import ixlavik.utils.NativeReadFilePickerDialog
import ixlavik.utils.extensionFilenameFilter
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * An icon button that imports the fits in a file the user picks.
 */
@Composable
fun ImportFitsFileButton(
    title: String,
    extensions: List<String>,
    icon: @Composable () -> Unit,
    loadFits: suspend (File) -> FitsImportResult,
) {
    // The picker is composed only while this is true; the picker's callback resets it whether or
    // not a file was chosen.
    var picking by remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()
    val snackbarHost = localSnackbarHost.current
    val dialogs = LocalStandardDialogs.current
    IconButton(onClick = { picking = true }, modifier = Modifier.tooltip(title)) {
        icon()
    }
    if (picking) {
        NativeReadFilePickerDialog(
            title = title,
            filenameFilter = extensionFilenameFilter(ignoreCase = true, *extensions.toTypedArray()),
        ) { file ->
            picking = false
            if (file != null)
                // A cancelled pick (null file) imports nothing. The launched import is cancelled
                // if the button leaves the composition.
                coroutineScope.launch { importFits(file.name, { loadFits(file) }, snackbarHost, dialogs) }
        }
    }
}

/**
 * Reads the fits off the UI thread, tells which could not be read, and adds the others.
 */
suspend fun importFits(source: String, readFits: suspend () -> FitsImportResult, snackbarHost: SnackbarHostState, dialogs: StandardDialogs) {
    // Any failure other than cancellation shows the error, falling back to the throwable itself
    // when it has no message, and returns without showing any fits.
    val result = runCatchingExceptCancellation { withContext(Dispatchers.IO) { readFitsResult(readFits) } }.getOrElse {
        dialogs.showErrorDialog("Could not read fits from $source:\n${it.message ?: it}")
        return
    }
    // A partial failure doesn't stop the import: with 2 of 5 fits unread, both are listed by name
    // and ship type, and the result with the 3 read fits still goes on to showImportedFits.
    if (result.unsuccessful.isNotEmpty()) {
        val unread = result.unsuccessful.joinToString("\n") { "${it.name} (${it.shipTypeName})" }
        dialogs.showInfoDialog("${result.unsuccessful.size} of ${result.totalFitsCount} fit(s) could not be imported:\n$unread")
    }
    showImportedFits(result, result.fits, snackbarHost)
}
