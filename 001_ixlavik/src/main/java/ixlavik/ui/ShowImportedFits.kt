/*
 * Stores imported fits in the shared context, then tells the user how many arrived.
 */
package ixlavik.ui

import androidx.compose.material.SnackbarHostState

import ixlavik.IxlavikContext
import ixlavik.formats.FitsImportResult
import ixlavik.storage.StoredFit

suspend fun showImportedFits(importResult: FitsImportResult, fits: Collection<StoredFit>, snackbarHost: SnackbarHostState) {
    IxlavikContext.fits.addImportedFits(importResult, fits)

    // showSnackbar suspends until the message is dismissed.
    snackbarHost.showSnackbar("Imported ${fits.size} fit(s)")
}
