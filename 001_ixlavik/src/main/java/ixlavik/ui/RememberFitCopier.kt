package ixlavik.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalClipboardManager

// The caller must also place the copier's content(), where its options dialog shows
@Composable
fun rememberFitCopier(): FitCopier {
    val clipboardManager = LocalClipboardManager.current
    val snackbarHost = localSnackbarHost.current
    val coroutineScope = rememberCoroutineScope()
    // A new copier is made only when the clipboard, snackbar host or scope changes; otherwise
    // recompositions get the same instance.
    return remember(clipboardManager, snackbarHost, coroutineScope) { FitCopier(clipboardManager, snackbarHost, coroutineScope) }
}
