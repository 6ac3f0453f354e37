/*
 * Lets callers supply their own composable text field for a typed value.
 */
package compose.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

interface TextFieldProvider<T> {
    @Composable
    fun textField(text: String, onTextChange: (String) -> Unit, value: T?, isError: Boolean, innerModifier: Modifier)
}
