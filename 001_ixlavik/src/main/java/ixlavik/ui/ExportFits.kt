/*
 * Shows a button that exports one fit to an XML file chosen by the user. Clicking the button
 * stores the fit, and while a fit is stored the native save dialog is shown. When the dialog
 * returns, the stored fit is cleared; if a file was picked, the fit is converted to XML and
 * written on the IO dispatcher. The result is reported either in a snackbar or in an error dialog.
 */
package ixlavik.ui

import androidx.compose.material.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.formats.fitsToXml
import ixlavik.runCatchingExceptCancellation
import ixlavik.ui.widgets.LocalStandardDialogs
import ixlavik.utils.NativeWriteFilePickerDialog
import ixlavik.utils.extensionFilenameFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * An icon button that saves the fit to an EVE fitting XML file the user picks.
 */
@Composable
fun ExportFitButton(fitHandle: FitHandle?) {
    // The fit being exported; a non-null value keeps the file dialog open.
    var exportedFit by remember { mutableStateOf<FitHandle?>(null) }
    val coroutineScope = rememberCoroutineScope()
    val snackbarHost = localSnackbarHost.current
    val dialogs = LocalStandardDialogs.current
    // Captures the fit at click time, so the dialog keeps exporting that fit even if fitHandle
    // changes while it is open.
    IconButton(onClick = { exportedFit = fitHandle }, enabled = fitHandle != null, modifier = Modifier.tooltip("Export to File")) {
        Icons.Share()
    }
    // With no export in progress, only the button is composed.
    val fit = exportedFit ?: return
    NativeWriteFilePickerDialog(
        title = "Export Fit",
        suggestedFilename = "${fit.name}.xml",
        filenameFilter = extensionFilenameFilter(ignoreCase = true, "xml"),
    ) { file ->
        exportedFit = null
        // A null file means the user cancelled, so nothing is written.
        if (file == null)
            return@NativeWriteFilePickerDialog
        coroutineScope.launch {
            val written = runCatchingExceptCancellation {
                // The XML format takes a list, so the single stored fit is wrapped in a
                // one-element list.
                val xml = IxlavikContext.eveData.fitsToXml(listOf(IxlavikContext.fits.storedFitOf(fit)))
                withContext(Dispatchers.IO) { file.writeText(xml) }
            }
            // Building or writing failures are shown with the exception's message, or with the
            // exception itself when it has no message; the success snackbar is then skipped.
            written.exceptionOrNull()?.let {
                dialogs.showErrorDialog("Could not write ${file.path}:\n${it.message ?: it}")
                return@launch
            }
            snackbarHost.showSnackbar("Exported \"${fit.name}\" to ${file.name}")
        }
    }
}
