/*
 * Draws a single-line themed text field for entering an Int, as an implementation of
 * TextFieldProvider<Int>. Appearance and behaviour settings are fixed when the provider is built,
 * and each call to textField adds the current text, the change callback, the error flag and an
 * extra modifier before handing everything to IxlavikTheme.TextField. The field does no parsing of
 * its own: it shows the text it receives and reports each edit through onTextChange.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.VisualTransformation

import compose.widgets.TextFieldProvider

import ixlavik.ui.TextField
import ixlavik.ui.IxlavikTheme

/**
 * Holds only fixed settings and no text, so each draw reflects whatever text the caller currently
 * holds.
 */
internal class IntTextFieldProvider(
    private val modifier: Modifier,
    private val enabled: Boolean,
    private val readOnly: Boolean,
    private val textStyle: TextStyle,
    private val label: @Composable (() -> Unit)?,
    private val placeholder: @Composable (() -> Unit)?,
    private val leadingIcon: @Composable (() -> Unit)?,
    private val trailingIcon: @Composable (() -> Unit)?,
    private val visualTransformation: VisualTransformation,
    private val keyboardOptions: KeyboardOptions,
    private val keyboardActions: KeyboardActions,
    private val interactionSource: MutableInteractionSource,
    private val shape: Shape,
    private val colors: TextFieldColors
) : TextFieldProvider<Int> {

    /**
     * The error flag is forwarded unchanged, so the caller alone decides when the field shows
     * error styling.
     */
    @Composable
    override fun textField(
        text: String,
        onTextChange: (String) -> Unit,
        value: Int?,
        isError: Boolean,
        innerModifier: Modifier
    ) {
        // The constructor modifier comes before innerModifier in the chain. singleLine is always
        // true here.
        IxlavikTheme.TextField(
            value = text,
            onValueChange = onTextChange,
            modifier = modifier.then(innerModifier),
            enabled = enabled,
            readOnly = readOnly,
            textStyle = textStyle,
            label = label,
            placeholder = placeholder,
            leadingIcon = leadingIcon,
            trailingIcon = trailingIcon,
            isError = isError,
            visualTransformation = visualTransformation,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            singleLine = true,
            interactionSource = interactionSource,
            shape = shape,
            colors = colors
        )
    }
}
