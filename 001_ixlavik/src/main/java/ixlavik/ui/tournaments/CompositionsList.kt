/*
 * Shows a tournament's compositions as a list, with buttons to create or import a composition and
 * a context menu to open, rename or delete one. `CompositionsListState` records the one
 * composition whose name is being edited; setting it starts inline editing, and the editor's
 * finish callback clears it. `compositionsListItemContent` builds each row's content from this
 * state and the rename callbacks. Rows are also highlighted when they match the shown composition.
 * `CompNameEditor` is the inline name field and ends its editing at most once.
 */
package ixlavik.ui.tournaments

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import compose.input.KeyShortcut
import ixlavik.tournaments.Composition
import ixlavik.tournaments.Tournament
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.OutlinedTextField
import ixlavik.ui.widgets.LocalStandardDialogs

/**
 * Holds at most one composition in rename mode at a time, with null meaning none. It is Compose
 * state, so changing it recomposes the rows.
 */
class CompositionsListState {
    var compositionBeingRenamed: Composition? by mutableStateOf(null)
}

@Composable
internal fun CompositionsList(
    tournament: Tournament,
    shownComposition: Composition?,
    onShowComposition: (Composition?) -> Unit,
    modifier: Modifier,
) {
    val state = remember { CompositionsListState() }
    val dialogs = LocalStandardDialogs.current
    val compositions = tournament.compositions
    // The row content builder is rebuilt only when one of these keys changes, so new callbacks are
    // not captured on every recomposition.
    val itemContent = remember(compositions, state, tournament, onShowComposition) {
        compositionsListItemContent(
            compositions,
            state,
            onRenameComposition = { composition, name -> tournament.renameComposition(composition, name) },
            onEditingNameFinished = { state.compositionBeingRenamed = null },
            onShowComposition = onShowComposition,
        )
    }
    Column(modifier.padding(8.dp)) {
        // A new composition is opened and immediately put into rename mode, so the user can type
        // its name right away.
        TextButton(
            onClick = {
                val composition = tournament.addComposition("New Composition")
                onShowComposition(composition)
                state.compositionBeingRenamed = composition
            },
            modifier = Modifier.testTag(TournamentTestTags.NewCompositionButton),
        ) {
            Icons.Add()
            Text("New Composition", Modifier.padding(start = 4.dp))
        }
        ImportCompositionButton(tournament, onShowComposition)
        LazyColumn {
            items(compositions.size) { index ->
                val composition = compositions[index]
                ContextMenuArea(
                    items = {
                        listOf(
                            ContextMenuItem("Open") { onShowComposition(composition) },
                            ContextMenuItem("Rename") { state.compositionBeingRenamed = composition },
                            ContextMenuItem("Delete") {
                                // The deletion runs only after the user confirms.
                                dialogs.showConfirmDialog(text = "Delete \"${composition.name}\"?", confirmText = "Delete") {
                                    // The composition is hidden before it is deleted, so the
                                    // editor is not left showing a deleted composition.
                                    if (composition == shownComposition)
                                        onShowComposition(null)
                                    tournament.deleteComposition(composition)
                                }
                            },
                        )
                    }
                ) {
                    // The shown composition gets a translucent highlight in the primary color;
                    // other rows have no background.
                    val background = if (composition == shownComposition) MaterialTheme.colors.primary.copy(alpha = 0.15f) else Color.Transparent
                    Box(Modifier.background(background)) {
                        itemContent(index)
                    }
                }
            }
        }
    }
}

// Enter or leaving the field renames; Esc only ends the editing
@Composable
fun CompNameEditor(name: String, modifier: Modifier, onRename: (String) -> Unit, onEditingFinished: () -> Unit) {
    // The whole name starts selected, so typing replaces it.
    var value by remember { mutableStateOf(TextFieldValue(name, TextRange(0, name.length))) }
    // Losing focus only counts after the field has held focus, so an unfocused state reported
    // before the requested focus arrives does not end editing.
    var wasFocused by remember { mutableStateOf(false) }
    // Guards against finishing twice, e.g. Enter finishes and then removing the editor makes it
    // lose focus.
    var finished by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    fun finish(rename: Boolean) {
        if (finished) return
        finished = true
        // The name is trimmed. A blank or unchanged name does not rename, but editing still ends.
        val newName = value.text.trim()
        if (rename && newName.isNotEmpty() && newName != name)
            onRename(newName)
        onEditingFinished()
    }
    IxlavikTheme.OutlinedTextField(
        value = value,
        onValueChange = { value = it },
        singleLine = true,
        modifier = modifier
            .focusRequester(focusRequester)
            .onFocusChanged {
                if (it.isFocused)
                    wasFocused = true
                else if (wasFocused)
                    finish(rename = true)
            }
            .onPreviewKeyEvent { event ->
                when {
                    // Enter and Esc are consumed on both key down and key up, but act only on key
                    // down, so neither reaches other key handlers.
                    KeyShortcut.anyEnter().matches(event) -> {
                        if (event.type == KeyEventType.KeyDown) finish(rename = true)
                        true
                    }
                    KeyShortcut.esc.matches(event) -> {
                        if (event.type == KeyEventType.KeyDown) finish(rename = false)
                        true
                    }
                    else -> false
                }
            }
            .testTag(TournamentTestTags.CompositionNameEditor),
    )
    // Requests focus once, when the editor first appears.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
}

@Composable
fun CompositionListItem(name: String, modifier: Modifier) {
    // Long names are cut to one line with an ellipsis.
    Text(
        text = name,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = modifier.padding(horizontal = 8.dp, vertical = 6.dp),
    )
}
