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

import eve.data.asIsk

import ixlavik.ui.TextField
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.tooltip

/**
 * Adds two things to a Double text field: an optional check on the parsed value, and a tooltip.
 * The tooltip shows either the check's failure message or the value formatted with asIsk.
 */
internal class IskTextFieldProvider(
    private val constraint: ((Double) -> Boolean)?,
    private val constraintFailureMessage: (String) -> String,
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
) : TextFieldProvider<Double> {

    /**
     * When value is null, the constraint is skipped and no tooltip is added.
     */
    @Composable
    override fun textField(
        text: String,
        onTextChange: (String) -> Unit,
        value: Double?,
        isError: Boolean,
        innerModifier: Modifier
    ) {
        // The message is built only for a parsed value that fails a present constraint. For
        // example, with constraint { it >= 0 } and text "-5", value -5.0 fails and the
        // message is built from "-5".
        val constraintErrorMessage = if (constraint != null && value != null && !constraint(value)) {
            constraintFailureMessage(text)
        } else null

        // Unless the text is already in error, show the constraint failure or the formatted ISK value as a tooltip
        val baseModifier = modifier.then(innerModifier)
        val decoratedModifier = if (!isError) {
            when {
                // A constraint failure takes priority, so a rejected value never shows its ISK
                // formatting.
                constraintErrorMessage != null -> baseModifier.tooltip(constraintErrorMessage)
                value != null -> baseModifier.tooltip(value.asIsk())
                else -> baseModifier
            }
        } else baseModifier

        IxlavikTheme.TextField(
            value = text,
            onValueChange = onTextChange,
            modifier = decoratedModifier,
            enabled = enabled,
            readOnly = readOnly,
            textStyle = textStyle,
            label = label,
            placeholder = placeholder,
            leadingIcon = leadingIcon,
            trailingIcon = trailingIcon,
            isError = isError || constraintErrorMessage != null,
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

/**
 * Reads "1,500,000", "1.5m", "300k" or "2b" as ISK; null for anything else.
 */
internal fun parseIsk(text: String): Double? {
    val normalized = text.replace(",", "").replace(" ", "").lowercase().removeSuffix("isk")
    val multiplier = when (normalized.lastOrNull()) {
        'k' -> 1e3
        'm' -> 1e6
        'b' -> 1e9
        else -> 1.0
    }
    val number = if (multiplier == 1.0) normalized else normalized.dropLast(1)
    return number.toDoubleOrNull()?.times(multiplier)
}
