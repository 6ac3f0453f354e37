package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ixlavik.fitting.EveItem
import ixlavik.ui.Icons

@Composable
fun TypeIconCellContent(item: EveItem<*>) = Icons.EveItemType(item.type, Modifier.size(24.dp))
