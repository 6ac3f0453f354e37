/*
 * A text field with a dropdown of suggestions loaded from a suspend source for the current text.
 * Local state holds the field value, the loaded list (null while loading), the highlighted index,
 * focus, and whether the menu was dismissed. Typing reopens the menu and restarts loading, while
 * key events are intercepted before the field sees them to move the highlight, submit or dismiss.
 * The field itself comes from the caller's provider, which has to apply the given modifier for
 * focus tracking and key handling to take effect.
 */
package compose.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties
import compose.input.KeyShortcut

fun interface AutoSuggestTextFieldProvider {
    @Composable
    fun provideTextField(value: TextFieldValue, onValueChange: (TextFieldValue) -> Unit, textFieldModifier: Modifier)
}

// Every text the user types is reported through onSuggestionSelected; picking a suggestion (by click, or by
// shortcut on the highlighted one) puts its text in the field, reports it, then calls onSuggestionSubmitted.
@Composable
fun <T> AutoSuggestTextField(
    suggestItem: @Composable (T) -> Unit,
    shortcut: KeyShortcut,
    suggestionSource: suspend (String) -> List<T>,
    suggestionText: (T) -> String,
    onSuggestionSelected: (String) -> Unit,
    onSuggestionSubmitted: (String, T) -> Unit,
    modifier: Modifier = Modifier,
    loadingSuggestionsContent: @Composable () -> Unit = {},
    noSuggestionsContent: @Composable () -> Unit = {},
    textFieldProvider: AutoSuggestTextFieldProvider,
) {
    var value by remember { mutableStateOf(TextFieldValue()) }
    var suggestions by remember { mutableStateOf<List<T>?>(null) }
    var highlighted by remember { mutableStateOf(0) }
    var focused by remember { mutableStateOf(false) }
    // Starts true, so the menu stays closed until the user first changes the text.
    var dismissed by remember { mutableStateOf(true) }

    // Restarts when the text or the source changes, cancelling the previous load; clearing the
    // list first makes the loading content show meanwhile.
    LaunchedEffect(value.text, suggestionSource) {
        suggestions = null
        suggestions = suggestionSource(value.text)
        // Reset after the new list arrives, so an index from a longer, older list is not carried
        // over.
        highlighted = 0
    }

    fun submit(item: T) {
        val text = suggestionText(item)
        // Puts the cursor at the end of the inserted text.
        value = TextFieldValue(text, TextRange(text.length))
        dismissed = true
        onSuggestionSelected(text)
        onSuggestionSubmitted(text, item)
    }

    val current = suggestions
    // Open only with focus and not dismissed; then it shows while loading, with results, or for
    // non-empty text. Empty text with no results keeps it closed, so the no-suggestions content
    // appears only for typed text.
    val expanded = focused && !dismissed && (current == null || current.isNotEmpty() || value.text.isNotEmpty())
    Box(modifier) {
        textFieldProvider.provideTextField(
            value,
            { newValue ->
                if (newValue.text != value.text) {
                    // Only a text change reopens the menu and reports the text; moving the cursor
                    // or selection alone does neither.
                    dismissed = false
                    onSuggestionSelected(newValue.text)
                }
                value = newValue
            },
            Modifier
                .onFocusChanged { focused = it.hasFocus }
                .onPreviewKeyEvent { event ->
                    val down = event.type == KeyEventType.KeyDown
                    when {
                        // With the menu closed no key is consumed, so the field handles every key
                        // normally.
                        !expanded -> false
                        // Checked before the list, so Escape closes the menu even while loading;
                        // returning true on both down and up keeps the key up from reaching the
                        // field as well.
                        KeyShortcut.esc.matches(event) -> { if (down) dismissed = true; true }
                        current.isNullOrEmpty() -> false
                        // The highlight is reset to 0 with each new list, so it stays within the
                        // current non-empty list.
                        shortcut.matches(event) -> { if (down) submit(current[highlighted]); true }
                        event.key == Key.DirectionDown -> { if (down) highlighted = (highlighted + 1) % current.size; true }
                        // Adding size before the modulo keeps the result non-negative: with 3
                        // items, Up from 0 gives (0 + 3 - 1) % 3 = 2, the last item.
                        event.key == Key.DirectionUp -> { if (down) highlighted = (highlighted + current.size - 1) % current.size; true }
                        else -> false
                    }
                },
        )
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { dismissed = true },
            modifier = Modifier.heightIn(max = 300.dp),
            properties = PopupProperties(focusable = false),
        ) {
            when {
                current == null -> loadingSuggestionsContent()
                current.isEmpty() -> noSuggestionsContent()
                else -> current.forEachIndexed { index, item ->
                    DropdownMenuItem(
                        onClick = { submit(item) },
                        modifier = Modifier.background(
                            if (index == highlighted) LocalContentColor.current.copy(alpha = 0.12f) else Color.Transparent
                        ),
                    ) { suggestItem(item) }
                }
            }
        }
    }
}
