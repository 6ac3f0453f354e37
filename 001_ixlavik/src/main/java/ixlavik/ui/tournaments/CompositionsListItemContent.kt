/*
 * Returns the item content lambda for a lazy list of compositions, looked up by item position. The
 * entry equal to the state's compositionBeingRenamed gets an inline name editor, and every other
 * entry is a list item that opens its composition on a double press.
 */
package ixlavik.ui.tournaments

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEvent

import compose.input.ClickCount
import compose.input.onMousePress
import compose.utils.highlightOnHover

import ixlavik.tournaments.Composition

internal fun compositionsListItemContent(
  compositions: List<Composition>,
  state: CompositionsListState,
  onRenameComposition: (Composition, String) -> Unit,
  onEditingNameFinished: (Composition) -> Unit,
  onShowComposition: (Composition) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit =
  {
    val composition = compositions[it]
    if (composition == state.compositionBeingRenamed) {
      // Each callback is wrapped in remember keyed on the callback and the composition, so the
      // editor gets the same lambda instances across recompositions until either key changes.
      CompNameEditor(
        composition.name,
        Modifier.fillMaxWidth(),
        remember(onRenameComposition, composition) {
          { newName: String -> onRenameComposition(composition, newName) }
        },
        remember(onEditingNameFinished, composition) { { onEditingNameFinished(composition) } },
      )
    } else {
      // The double-press handler consumes the event and passes this row's composition to
      // onShowComposition.
      CompositionListItem(
        composition.name,
        Modifier
          .fillMaxWidth()
          .onMousePress(
            clickCount = ClickCount.DOUBLE,
            consumeEvent = true,
            onPress = remember(onShowComposition, composition) {
              { _: PointerEvent -> onShowComposition(composition) }
            },
          )
          .highlightOnHover(),
      )
    }
  }
