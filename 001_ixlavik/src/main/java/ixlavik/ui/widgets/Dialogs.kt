/*
 * Builds the app's modal dialogs in Compose. InnerDialog lays out an optional title, the caller's
 * content and a right-aligned button row inside a themed Dialog. The confirmation, error, info and
 * in-progress dialogs are fixed presets over it. ProvideStandardDialogs hands out a
 * StandardDialogs object through LocalStandardDialogs; its show methods only store state, the next
 * recomposition draws the matching dialog, and dismissing clears that state so the dialog leaves
 * composition.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import ixlavik.ui.IxlavikTheme

/**
 * The default factory throws, so reading this local anywhere outside ProvideStandardDialogs fails
 * loudly during composition instead of quietly showing nothing.
 */
val LocalStandardDialogs = compositionLocalOf<StandardDialogs> { error("No StandardDialogs provided") }

/**
 * Buttons are laid out as extra buttons, then dismiss, then confirm, and a null text hides its
 * button. With a null onConfirm the confirm button falls back to onDismiss, so a lone "OK" button
 * can simply close the dialog.
 */
@Composable
fun InnerDialog(
    title: String? = null,
    confirmText: String? = null,
    dismissText: String? = "Cancel",
    onConfirm: (() -> Unit)? = null,
    onDismiss: () -> Unit,
    confirmEnabled: Boolean = true,
    modifier: Modifier = Modifier,
    initiallyFocusedButton: DialogInitiallyFocusedButton = DialogInitiallyFocusedButton.None,
    extraButtons: (@Composable RowScope.() -> Unit)? = null,
    content: @Composable () -> Unit
) {
    // Clicks on the scrim are ignored, but other dismiss requests the platform raises still reach
    // onDismiss, so onDismiss must be able to close the dialog on its own.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnClickOutside = false,
            scrimColor = IxlavikTheme.colors.innerDialogScrim
        )
    ) {
        // Max intrinsic width sizes the surface to its widest child, such as the button row or
        // title, instead of the window. The caller's modifier is chained afterwards so it can
        // narrow or pad that result.
        Surface(
            modifier = Modifier.width(IntrinsicSize.Max)
                .then(modifier),
            shape = IxlavikTheme.dialogShape,
            elevation = 6.dp,
        ) {
            Column(modifier = Modifier.padding(12.dp)) {
                if (title != null) {
                    Text(
                        text = title,
                        modifier = Modifier.padding(bottom = 12.dp),
                        style = IxlavikTheme.typography.dialogTitle
                    )
                }

                Box(Modifier.padding(bottom = 12.dp, start = 4.dp, end = 4.dp)) {
                    content()
                }

                // Remembering the pair keeps the same requesters across recompositions, so the
                // effect below targets the ones actually attached to the buttons.
                val (dismissFocusRequester, confirmFocusRequester) = remember { FocusRequester.createRefs() }

                Row(modifier = Modifier.align(Alignment.End).padding(horizontal = 4.dp)) {
                    if (extraButtons != null) {
                        // Extra buttons get the muted dismiss colour and a 20dp gap, which sets
                        // them apart from the dismiss/confirm pair at the end of the row.
                        CompositionLocalProvider(LocalContentColor provides IxlavikTheme.colors.inactiveDialogButton) {
                            extraButtons()
                        }
                        Spacer(Modifier.width(20.dp))
                    }
                    if (dismissText != null) {
                        TextButton(
                            modifier = Modifier.focusRequester(dismissFocusRequester),
                            onClick = onDismiss
                        ) {
                            CompositionLocalProvider(LocalContentColor provides IxlavikTheme.colors.inactiveDialogButton) {
                                Text(dismissText)
                            }
                        }
                    }
                    if (confirmText != null) {
                        // Zero elevation in every state keeps the confirm button flat like the
                        // dismiss button; it is drawn only in the secondary colour.
                        TextButton(
                            modifier = Modifier.focusRequester(confirmFocusRequester),
                            onClick = onConfirm ?: onDismiss,
                            enabled = confirmEnabled,
                            elevation = ButtonDefaults.elevation(0.dp, 0.dp, 0.dp),
                        ) {
                            CompositionLocalProvider(LocalContentColor provides MaterialTheme.colors.secondary) {
                                Text(confirmText)
                            }
                        }
                    }
                }

                // Focus the requested button, if it is shown, when the dialog appears
                LaunchedEffect(initiallyFocusedButton) {
                    // Keyed on the focus choice, this runs when the dialog enters composition and
                    // again only if that choice changes. The text checks skip requesters that were
                    // never attached because their button is hidden.
                    when (initiallyFocusedButton) {
                        DialogInitiallyFocusedButton.Dismiss -> if (dismissText != null) dismissFocusRequester.requestFocus()
                        DialogInitiallyFocusedButton.Confirm -> if (confirmText != null) confirmFocusRequester.requestFocus()
                        else -> Unit
                    }
                }
            }
        }
    }
}

/**
 * Confirm is focused first. The message sits in a SelectionContainer so the user can select and
 * copy its text.
 */
@Composable
fun ConfirmationDialog(
    title: String? = null,
    text: String,
    confirmText: String,
    dismissText: String? = "Cancel",
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    InnerDialog(
        title = title,
        confirmText = confirmText,
        dismissText = dismissText,
        onConfirm = onConfirm,
        onDismiss = onDismiss,
        confirmEnabled = true,
        initiallyFocusedButton = DialogInitiallyFocusedButton.Confirm,
    ) {
        SelectionContainer { Text(text) }
    }
}

/**
 * Only a "Close" button is shown, and it calls onDismiss just as any dismiss request does, so
 * there is a single exit path.
 */
@Composable
fun ErrorDialog(
    title: String? = null,
    text: String,
    onDismiss: () -> Unit,
    focusConfirmButton: Boolean = true
) {
    InnerDialog(
        title = title,
        confirmText = "Close",
        dismissText = null,
        onConfirm = onDismiss,
        onDismiss = onDismiss,
        confirmEnabled = true,
        initiallyFocusedButton = if (focusConfirmButton) {
            DialogInitiallyFocusedButton.Confirm
        } else DialogInitiallyFocusedButton.None,
    ) {
        SelectionContainer { Text(text) }
    }
}

/**
 * Behaves like ErrorDialog but also accepts a modifier for the surface and extra buttons placed
 * before Close.
 */
@Composable
fun InfoDialog(
    title: String? = null,
    text: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    focusConfirmButton: Boolean = true,
    extraButtons: (@Composable RowScope.() -> Unit)? = null
) {
    InnerDialog(
        title = title,
        confirmText = "Close",
        dismissText = null,
        onConfirm = onDismiss,
        onDismiss = onDismiss,
        confirmEnabled = true,
        modifier = modifier,
        initiallyFocusedButton = if (focusConfirmButton) {
            DialogInitiallyFocusedButton.Confirm
        } else DialogInitiallyFocusedButton.None,
        extraButtons = extraButtons
    ) {
        SelectionContainer { Text(text) }
    }
}

/**
 * The stop action fills the confirm slot so it takes the confirm colour and initial focus, and
 * dismiss requests also call onStopAction. With a null stopActionText no button is drawn, yet a
 * dismiss request still stops the action. The text is held between 200dp and 400dp wide.
 */
@Composable
fun ActionInProgressDialog(
    title: String? = null,
    text: String,
    stopActionText: String? = "Cancel",
    onStopAction: () -> Unit
) {
    InnerDialog(
        title = title,
        confirmText = stopActionText,
        dismissText = null,
        onConfirm = onStopAction,
        onDismiss = onStopAction,
        confirmEnabled = true,
        initiallyFocusedButton = DialogInitiallyFocusedButton.Confirm
    ) {
        Text(
            text = text,
            modifier = Modifier.widthIn(min = 200.dp, max = 400.dp)
        )
    }
}

@Composable
fun ProvideStandardDialogs(
    content: @Composable () -> Unit
) {
    // Local classes are visible only here. They are plain holders, not data classes, so each show
    // call stores a new instance.
    class DialogState(
        val title: String?,
        val message: String,
        val focusConfirmButton: Boolean
    )

    class ConfirmDialogState(
        val title: String?,
        val message: String,
        val confirmText: String,
        val onConfirm: () -> Unit
    )

    // Error, info and confirmation each have separate state, so one of each can be open at the
    // same time. A second call of the same kind replaces the earlier message before it has been
    // seen.
    var errorDialogState by remember { mutableStateOf<DialogState?>(null) }
    var infoDialogState by remember { mutableStateOf<DialogState?>(null) }
    var confirmDialogState by remember { mutableStateOf<ConfirmDialogState?>(null) }

    // The object is created once and its methods write the delegated state variables through the
    // closure. Its identity never changes, so readers of LocalStandardDialogs are not recomposed
    // when a dialog opens.
    val standardDialogs = remember {
        object : StandardDialogs {
            override fun showErrorDialog(message: String, title: String?, focusConfirmButton: Boolean) {
                errorDialogState = DialogState(title, message, focusConfirmButton = focusConfirmButton)
            }

            override fun showInfoDialog(message: String, title: String?, focusConfirmButton: Boolean) {
                infoDialogState = DialogState(title, message, focusConfirmButton = focusConfirmButton)
            }

            override fun showConfirmDialog(
                text: String,
                confirmText: String,
                title: String?,
                onConfirm: () -> Unit
            ) {
                confirmDialogState = ConfirmDialogState(title, text, confirmText, onConfirm = onConfirm)
            }
        }
    }

    // The dialogs are emitted after content, in the order error, info, confirmation, so they are
    // not part of the wrapped tree.
    CompositionLocalProvider(LocalStandardDialogs provides standardDialogs) {
        content()
    }

    errorDialogState?.let { state ->
        val dismissErrorDialog = remember { { errorDialogState = null } }
        // The remembered lambda stays the same across recompositions while this branch stays in
        // composition, so ErrorDialog gets a stable onDismiss.
        ErrorDialog(state.title, state.message, dismissErrorDialog, state.focusConfirmButton)
    }

    infoDialogState?.let { state ->
        val dismissInfoDialog = remember { { infoDialogState = null } }
        InfoDialog(state.title, state.message, dismissInfoDialog, focusConfirmButton = state.focusConfirmButton)
    }

    // Remembered state is tied to this branch, so clearing the state drops the lambda and a later
    // dialog remembers a new one.
    confirmDialogState?.let { state ->
        val dismissConfirmDialog = remember { { confirmDialogState = null } }
        // onConfirm clears the state before running the callback. If the callback calls
        // showConfirmDialog, the new state is written after the clear and that dialog stays open
        // instead of being wiped.
        ConfirmationDialog(
            state.title,
            state.message,
            state.confirmText,
            onConfirm = { dismissConfirmDialog(); state.onConfirm() },
            onDismiss = dismissConfirmDialog
        )
    }
}
