/*
 * Adapts an ItemSelectionTextFieldProvider to the AutoSuggestTextFieldProvider interface. It
 * forwards the value, the change callback and the text field modifier unchanged.
 */
package ixlavik.utils

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue

import compose.widgets.AutoSuggestTextFieldProvider

private class ItemSelectionAutoSuggestTextFieldProvider(
    private val textFieldProvider: ItemSelectionTextFieldProvider
) : AutoSuggestTextFieldProvider {
    @Composable
    override fun provideTextField(
        value: TextFieldValue,
        onValueChange: (TextFieldValue) -> Unit,
        textFieldModifier: Modifier
    ) {
        textFieldProvider.provide(
            value = value,
            onValueChange = onValueChange,
            modifier = textFieldModifier,
            readOnly = false
        )
    }
}
