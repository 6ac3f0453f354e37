/*
 * Builds the Modifier for one EveItemType. It is always full width, and it adds the theme's error
 * background when the isLegalItem predicate returns false.
 */
package ixlavik.utils

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import eve.data.EveItemType

import ixlavik.ui.IxlavikTheme

private class ItemSelectionItemModifier(
    private val isLegalItem: (EveItemType) -> Boolean
) : @Composable (EveItemType) -> Modifier {
    @Composable
    override fun invoke(itemType: EveItemType): Modifier {
        return Modifier.fillMaxWidth().thenIf(!isLegalItem(itemType)) {
            background(IxlavikTheme.colors.base().errorBackground)
        }
    }
}
