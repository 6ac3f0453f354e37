/*
 * Keyboard shortcuts for fit-window actions, each pairing a key with a modifier matcher. The two
 * copy shortcuts share C and differ only by Shift versus Alt alongside the command modifier.
 */
package ixlavik.ui

import androidx.compose.ui.input.key.Key
import compose.input.KeyShortcut
import compose.input.KeyboardModifierMatcher

object FitWindowKeyShortcuts {
  val CopyFitToClipboard = KeyShortcut(Key.C, KeyboardModifierMatcher.shift().cmd())
  val CopyFitWithOptionsToClipboard = KeyShortcut(Key.C, KeyboardModifierMatcher.alt().cmd())
  val ToggleUseTournamentRules = KeyShortcut(Key.T, KeyboardModifierMatcher.shift().cmd())
  val OptimizeFit = KeyShortcut(Key.O, KeyboardModifierMatcher.Command)
  val ShowGraphsWindow = KeyShortcut(Key.G, KeyboardModifierMatcher.cmd())
  val ShowMarketWindow = KeyShortcut(Key.M, KeyboardModifierMatcher.cmd())
}
