/*
 * Draws a fitted item's type icon at the theme's small icon size.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ixlavik.fitting.EveItem
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme

@Composable
fun TypeIconCellContent(item: EveItem<*>) = Icons.EveItemType(item.type, Modifier.size(IxlavikTheme.sizes.eveTypeIconSmall))
