/*
 * Pointer-event callback that does the same as the click variant: it ignores the event and stores
 * its item type as the edited one.
 */
package ixlavik.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerEvent
import eve.data.EveItemType

internal class EditItemTypeOnPointer(
  private val itemType: EveItemType,
  private val editedItemType: MutableState<EveItemType?>
) : (PointerEvent) -> Unit {
  override operator fun invoke(event: PointerEvent) {
    editedItemType.value = itemType
  }
}
