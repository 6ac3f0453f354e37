/*
 * Builds selectable radio-button rows in Compose: RadioButtonRow puts a themed radio button and
 * caller-supplied content into one Row that acts as a single selectable item, and
 * RadioButtonWithText supplies that content as one line of text. The caller owns the selected
 * state and changes it in onClick. The enabled flag goes both to ProvideEnabledLocalContentAlpha
 * around the row and to the selectable modifier.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow

import compose.utils.ProvideEnabledLocalContentAlpha

import ixlavik.ui.RadioButton
import ixlavik.ui.IxlavikTheme

@Composable
fun RadioButtonRow(
    selected: Boolean,
    onClick: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit
) {
    /*
    A radio button followed by the given content, combined into a single
    selectable row
     */
    ProvideEnabledLocalContentAlpha(enabled) {
        // Modifier order matters here: clip comes before selectable, so the click indication is
        // bounded by the small shape. Padding comes after selectable, so the padded margin is
        // still part of the clickable area.
        Row(
            modifier =
                modifier
                    .clip(MaterialTheme.shapes.small)
                    .selectable(
                        selected = selected,
                        enabled = enabled,
                        onClick = onClick,
                    )
                    .padding(
                        start = IxlavikTheme.spacing.xxxsmall,
                        end = IxlavikTheme.spacing.xsmall),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // onClick is null, so the radio button takes no clicks of its own and the row's
            // selectable modifier is the one touch target.
            IxlavikTheme.RadioButton(
                selected = selected,
                onClick = null,
                enabled = enabled
            )
            content()
        }
    }
}

@Composable
fun RadioButtonWithText(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) = RadioButtonRow(
    selected = selected,
    onClick = onClick,
    enabled = enabled,
    modifier = modifier
) { TextNearRadioButton(text) }

@Composable
private fun TextNearRadioButton(text: String) {
    // With maxLines 1 and Ellipsis, the row stays one line high. A long label is cut with an
    // ellipsis instead of wrapping.
    Text(
        text = text,
        modifier = Modifier
            .padding(vertical = IxlavikTheme.spacing.xxsmall),
        overflow = TextOverflow.Ellipsis,
        softWrap = true,
        maxLines = 1,
        style = LocalTextStyle.current,
    )
}
