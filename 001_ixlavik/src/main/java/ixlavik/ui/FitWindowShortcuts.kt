/*
 * Binds the fit window's key shortcuts to actions on one fit, and keeps them registered with the
 * window's shortcut manager only while this composable is in the composition. Each action is built
 * during composition. The registrations happen in a DisposableEffect. The copier's content() is
 * placed last so that its options dialog has somewhere to show.
 */
package ixlavik.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import compose.input.KeyShortcut
import compose.utils.localKeyShortcutsManager
import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.ui.fiteditor.localUseTournamentRules
import ixlavik.ui.graphs.rememberShowGraphsWindow
import ixlavik.ui.market.rememberShowMarketWindow
import ixlavik.optimizer.rememberShowFitOptimizerWindow

// The fit window's own key shortcuts (FitWindowKeyShortcuts), registered while the fit is shown
@Composable
fun FitWindowShortcuts(fitHandle: FitHandle) {
    val shortcutsManager = localKeyShortcutsManager.current
    val fitCopier = rememberFitCopier()
    val useTournamentRules = localUseTournamentRules.current
    val shortcuts = listOf<Pair<KeyShortcut, () -> Unit>>(
        FitWindowKeyShortcuts.ShowGraphsWindow to rememberShowGraphsWindow(fitHandle),
        FitWindowKeyShortcuts.CopyFitToClipboard to { fitCopier.copy(fitHandle) },
        FitWindowKeyShortcuts.CopyFitWithOptionsToClipboard to { fitCopier.copyWithOptions(fitHandle) },
        FitWindowKeyShortcuts.ShowMarketWindow to rememberShowMarketWindow(fitHandle),
        FitWindowKeyShortcuts.OptimizeFit to rememberShowFitOptimizerWindow(fitHandle),
        FitWindowKeyShortcuts.ToggleUseTournamentRules to {
            // The flag flips only while some tournament rules are active; with none, the shortcut
            // does nothing.
            if (IxlavikContext.tournaments.activeRules != null) useTournamentRules.value = !useTournamentRules.value
        },
    )
    // Keyed on the manager and the fit, so a change of either unregisters every old shortcut and
    // registers the current list again.
    DisposableEffect(shortcutsManager, fitHandle) {
        // register returns a callback that undoes that one registration; these callbacks are kept
        // and all run on dispose.
        val unregister = shortcuts.map { (shortcut, action) -> shortcutsManager.register(shortcut, action) }
        onDispose { unregister.forEach { it() } }
    }
    fitCopier.content()
}
