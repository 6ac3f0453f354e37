/*
 * Defines a way to plug in the text field drawn for item selection, with two ready-made factories
 * in the companion. Each factory captures an optional label and placeholder and returns an object.
 * That object's provide call draws the matching IxlavikTheme field and passes value, callback,
 * modifier and readOnly straight through. Both factories force singleLine to true, so callers
 * choose only the field style and its decorations.
 */
package ixlavik.utils

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue

import ixlavik.ui.OutlinedTextField
import ixlavik.ui.TextField
import ixlavik.ui.IxlavikTheme

interface ItemSelectionTextFieldProvider {
    /**
     * The caller decides readOnly; the auto-suggest adapter always passes false.
     */
    @Composable
    fun provide(
        value: TextFieldValue,
        onValueChange: (TextFieldValue) -> Unit,
        modifier: Modifier,
        readOnly: Boolean
    )

    companion object {
        // Returns a provider backed by IxlavikTheme.TextField; when label or placeholder is
        // omitted, null is passed for it.
        fun TextField(
            label: @Composable (() -> Unit)? = null,
            placeholder: @Composable (() -> Unit)? = null
        ) = object : ItemSelectionTextFieldProvider {
            @Composable
            override fun provide(
                value: TextFieldValue,
                onValueChange: (TextFieldValue) -> Unit,
                modifier: Modifier,
                readOnly: Boolean
            ) {
                IxlavikTheme.TextField(
                    value = value,
                    onValueChange = onValueChange,
                    label = label,
                    placeholder = placeholder,
                    modifier = modifier,
                    readOnly = readOnly,
                    singleLine = true
                )
            }
        }

        // Same as TextField, but draws IxlavikTheme.OutlinedTextField instead.
        fun OutlinedTextField(
            label: @Composable (() -> Unit)? = null,
            placeholder: @Composable (() -> Unit)? = null
        ) = object : ItemSelectionTextFieldProvider {
            @Composable
            override fun provide(
                value: TextFieldValue,
                onValueChange: (TextFieldValue) -> Unit,
                modifier: Modifier,
                readOnly: Boolean
            ) {
                IxlavikTheme.OutlinedTextField(
                    value = value,
                    onValueChange = onValueChange,
                    label = label,
                    placeholder = placeholder,
                    modifier = modifier,
                    readOnly = readOnly,
                    singleLine = true
                )
            }
        }
    }
}
