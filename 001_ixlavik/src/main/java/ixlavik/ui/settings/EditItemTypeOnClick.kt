/*
 * Click callback that marks its item type as the one being edited by writing it into the shared
 * state.
 */
package ixlavik.ui.settings

import androidx.compose.runtime.MutableState
import eve.data.EveItemType

internal class EditItemTypeOnClick(
  private val itemType: EveItemType,
  private val editedItemType: MutableState<EveItemType?>
) : () -> Unit {
  override operator fun invoke() {
    editedItemType.value = itemType
  }
}
