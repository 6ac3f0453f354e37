/*
 * If no item type is chosen yet, focus goes to the item selection field; once one is given, focus
 * goes to the price field.
 */
package ixlavik.ui.settings

import androidx.compose.ui.focus.FocusRequester
import eve.data.EveItemType
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.focusPriceOverrideField(
  itemType: EveItemType?,
  itemSelectionFieldFocusRequester: FocusRequester,
  priceFieldFocusRequester: FocusRequester
) {
  if (itemType == null) {
    itemSelectionFieldFocusRequester.requestFocus()
  } else {
    priceFieldFocusRequester.requestFocus()
  }
}
