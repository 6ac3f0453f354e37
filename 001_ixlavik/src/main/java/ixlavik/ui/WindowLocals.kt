/*
 * Provides window-wide UI values: a scale factor taken from a settings percentage, and composition
 * locals, which throw when read without a provider, for a snackbar host and a fit opener.
 */
package ixlavik.ui

import androidx.compose.material.SnackbarHostState
import androidx.compose.runtime.staticCompositionLocalOf
import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.IxlavikWindowManager

/**
 * A setting of 125 gives 1.25.
 */
val applicationUiScale: Float
    get() = IxlavikContext.settings.uiScaleFactorPct / 100f

val localSnackbarHost = staticCompositionLocalOf<SnackbarHostState> { error("No SnackbarHostState provided") }

class FitOpenerInNewWindowOnly(private val windowManager: IxlavikWindowManager) {
    fun openFitInNewWindow(fitHandle: FitHandle) = windowManager.openFitInSecondaryWindow(fitHandle)
}

val localFitOpener = staticCompositionLocalOf<FitOpenerInNewWindowOnly> { error("No FitOpener provided") }
