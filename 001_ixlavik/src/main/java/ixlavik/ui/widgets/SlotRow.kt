/*
 * Draws one fit-editor grid row that switches between showing its content and showing an inline
 * editor. The local editing flag picks the branch: while it is set and an editor is given, the row
 * composes only the editor and returns. When the editor reports completion, it clears editing and
 * sets refocus, so the next composition of the display row asks its own focus requester for focus.
 * In the display branch, a preview key handler runs Enter (to start editing) or the first context
 * menu action whose shortcut matches. It does this before keyShortcuts and any key handling inside
 * the row. Focus changes set the highlight and record the row in the fit editor's undo/redo queue.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.focusable
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import compose.input.KeyShortcut
import compose.utils.onFocusLost
import compose.widgets.GridScope
import compose.widgets.localGridRowIndex
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.fiteditor.SlotContextAction
import ixlavik.ui.fiteditor.localFitEditorUndoRedoQueue
import ixlavik.ui.tooltip

/**
 * A row of the fit editor for one slot: it shows [content], or, after a double-click or Enter,
 * [editor] until the editor calls onEditingCompleted. A selected row runs the shortcuts of its
 * context menu actions.
 */
@Composable
fun GridScope.SlotRow(
    modifier: Modifier = Modifier,
    keyShortcuts: Modifier = Modifier,
    contextMenuActions: List<SlotContextAction> = emptyList(),
    illegalFittingReason: String? = null,
    editor: (@Composable GridScope.GridRowScope.(onEditingCompleted: () -> Unit) -> Unit)?,
    content: @Composable GridScope.GridRowScope.() -> Unit,
) {
    val rowIndex = localGridRowIndex.current
    // Set by a double-click or Enter when an editor exists; cleared when the editor completes or
    // loses focus.
    var editing by remember { mutableStateOf(false) }
    // Set only on completion, so leaving the editor by moving focus elsewhere does not pull focus
    // back to the row.
    var refocus by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    if (editing && (editor != null)) {
        row(rowIndex, modifier.onFocusLost { editing = false }.then(defaultRowModifier)) {
            editor {
                editing = false
                refocus = true
            }
        }
        return
    }
    // The row's focus node exists only once the row is composed again
    if (refocus) LaunchedEffect(Unit) {
        refocus = false
        focusRequester.requestFocus()
    }

    val undoRedoQueue = localFitEditorUndoRedoQueue.current
    var focused by remember { mutableStateOf(false) }
    val background = when {
        illegalFittingReason != null -> IxlavikTheme.colors.base().errorBackground
        focused -> MaterialTheme.colors.primary.copy(alpha = 0.15f)
        else -> Color.Transparent
    }
    // Separators are dropped both from the menu and from the shortcut lookup, so only real actions
    // can match a key.
    val actions = contextMenuActions.filterNot { it.isSeparator }
    ContextMenuArea(items = { actions.map { ContextMenuItem(it.displayName, it.action) } }) {
        row(
            index = rowIndex,
            modifier = modifier
                .background(background)
                .then(if (illegalFittingReason != null) Modifier.tooltip(illegalFittingReason) else Modifier)
                // The context menu's shortcuts come before the row's own keys, such as a carousel's
                .onPreviewKeyEvent { event ->
                    val action: (() -> Unit)? = when {
                        // Enter starts editing only when there is an editor; without one, Enter
                        // falls through to the actions' shortcuts.
                        KeyShortcut.anyEnter().matches(event) && (editor != null) -> { { editing = true } }
                        else -> actions.firstOrNull { it.shortcut?.matches(event) == true }?.action
                    }
                    // The action runs only on key down, but the handler still reports key up as
                    // handled, so the matching release does not reach later handlers either.
                    if ((action != null) && (event.type == KeyEventType.KeyDown)) action()
                    action != null
                }
                .then(keyShortcuts)
                .focusRequester(focusRequester)
                .onFocusChanged {
                    focused = it.hasFocus
                    // hasFocus is also true when a child holds focus, so focusing anything inside
                    // the row makes it the queue's focusedRow.
                    if (it.hasFocus) undoRedoQueue.focusedRow = focusRequester
                }
                .focusable()
                .combinedClickable(
                    onClick = { focusRequester.requestFocus() },
                    onDoubleClick = { if (editor != null) editing = true },
                )
                .then(defaultRowModifier),
            content = content,
        )
    }
}
