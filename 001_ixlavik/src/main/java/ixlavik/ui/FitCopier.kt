/*
 * Copies a stored fit to the clipboard as EFT text and announces it in a snackbar. copy can be
 * called directly, or copyWithOptions can record a fit handle in Compose state. content() then
 * shows an options dialog for that handle: its export button calls copy with the chosen options,
 * and dismissing it clears the handle.
 */
package ixlavik.ui

import androidx.compose.material.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ClipboardManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ixlavik.FitExportOptionSettings
import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.formats.toEft
import ixlavik.utils.setText

@Stable
class FitCopier(
  private val clipboardManager: ClipboardManager,
  private val snackbarHost: SnackbarHostState,
  private val coroutineScope: CoroutineScope
) {

  /**
   * Non-null only while the options dialog should show; as snapshot state, setting it recomposes
   * content().
   */
  private var fitHandleToExportWithOptions by mutableStateOf<FitHandle?>(null)

  fun copy(fitHandle: FitHandle, options: FitExportOptions? = null) {
    // Without explicit options, the regular export settings from the context are used.
    val options = options ?: IxlavikContext.settings.regularFitExportOptions.toFitExportOptions()

    val eveData = IxlavikContext.eveData
    val fit = IxlavikContext.fits.storedFitOf(fitHandle)
    val shipType = eveData.shipType(fit.shipTypeId)

    when (options) {
      is FitExportOptions.Eft -> {
        val eft = eveData.toEft(fit, options.eftOptions)

        clipboardManager.setText(eft)

        // showSnackbar suspends, so it runs in the given scope after the clipboard is already set.
        coroutineScope.launch {
          snackbarHost.showSnackbar(
            "Copied \"${fitHandle.name}\" (${shipType.name}) to clipboard"
          )
        }
      }
    }
  }

  fun copyWithOptions(fitHandle: FitHandle) {
    fitHandleToExportWithOptions = fitHandle
  }

  @Composable
  fun content() {
    fitHandleToExportWithOptions?.let { fitHandle ->
      val settings = IxlavikContext.settings
      val fitExportOptionsDialogValues = settings.fitExportOptionsDialogValues
      // The remember keys keep these lambdas stable across recompositions; onExport is rebuilt
      // when fitHandle changes, so it copies the fit shown.
      val onSettingsChanged = remember(settings) { { newValue: FitExportOptionSettings -> settings.fitExportOptionsDialogValues = newValue } }
      val onDismiss = remember(this) { { fitHandleToExportWithOptions = null } }
      val onExport = remember(this, fitHandle) { { options: FitExportOptions -> copy(fitHandle, options) } }

      FitExportOptionsDialog(
        dialogValues = fitExportOptionsDialogValues,
        onDialogValuesChange = onSettingsChanged,
        onDismiss = onDismiss,
        exportButtonText = "Copy to Clipboard",
        onExport = onExport,
      )
    }
  }
}
