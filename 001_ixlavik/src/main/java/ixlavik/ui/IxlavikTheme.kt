/*
 * Defines the app's theme. It holds a light and a dark palette of extra colors plus fixed spacing,
 * sizes and text styles. The IxlavikTheme composable picks light or dark from the settings and
 * provides both a Material 2 and a Material 3 theme around the content. The extra palette is
 * reached through a composition local read by IxlavikTheme.colors; outside the IxlavikTheme
 * composable it falls back to the light palette. Content is wrapped in TooltipHost, which
 * Modifier.tooltip needs in order to show anything. The extension functions on the IxlavikTheme
 * object forward to Material 2 text fields, radio buttons and switches.
 */
package ixlavik.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.CheckboxColors
import androidx.compose.material.CheckboxDefaults
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.TextFieldColors
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material.OutlinedTextField as MaterialOutlinedTextField
import androidx.compose.material.RadioButton as MaterialRadioButton
import androidx.compose.material.Switch as MaterialSwitch
import androidx.compose.material.TextField as MaterialTextField
import androidx.compose.material.icons.Icons as MaterialIcons
import ixlavik.ColorThemeStyle
import ixlavik.IxlavikContext

/**
 * Status colors that differ between the light and dark palettes: warning text, success text and an
 * error background.
 */
class BaseColors(val warningContent: Color, val successContent: Color, val errorBackground: Color)

class IxlavikColors(
    private val rowBackground: Color,
    val innerDialogScrim: Color,
    val inactiveDialogButton: Color,
    private val baseColors: BaseColors,
) {
    /**
     * Even rows stay transparent and odd rows get the tint: rows 0, 2 and 4 are clear, while 1 and
     * 3 are tinted. A negative odd index gives -1 % 2 = -1, which is not 0, so it is tinted too.
     */
    fun alternatingRowBackground(index: Int) = if (index % 2 == 0) Color.Transparent else rowBackground

    fun base() = baseColors

    /**
     * Composable because it reads MaterialTheme.colors, so checked boxes take the secondary color
     * of whichever Material theme is current.
     */
    @Composable
    fun checkboxColors(): CheckboxColors = CheckboxDefaults.colors(checkedColor = MaterialTheme.colors.secondary)
}

/**
 * Palette used when the theme is light; it is also the default of localIxlavikColors.
 */
private val LightColors = IxlavikColors(
    rowBackground = Color(0xFFF0F2F5),
    innerDialogScrim = Color.Black.copy(alpha = 0.32f),
    inactiveDialogButton = Color(0xFF5F6368),
    baseColors = BaseColors(Color(0xFFB26A00), Color(0xFF2E7D32), Color(0xFFFFDAD6)),
)

private val DarkColors = IxlavikColors(
    rowBackground = Color(0xFF2A2D31),
    innerDialogScrim = Color.Black.copy(alpha = 0.5f),
    inactiveDialogButton = Color(0xFFA0A4A8),
    baseColors = BaseColors(Color(0xFFFFB74D), Color(0xFF81C784), Color(0xFF5C1F1B)),
)

/**
 * A static local recomposes everything below its provider when the value changes, not only the
 * readers. Here that happens only when the theme flips between light and dark.
 */
private val localIxlavikColors = staticCompositionLocalOf { LightColors }

object IxlavikSpacing {
    val xxxsmall = 2.dp
    val xxsmall = 4.dp
    val xsmall = 6.dp
    val small = 8.dp
}

object IxlavikSizes {
    val eveTypeIconSmall = 24.dp
    val defaultSkillSetIcon = 14.dp
}

object IxlavikTextStyles {
    val footnote = TextStyle(fontSize = 11.sp)
    val detailedText = TextStyle(fontSize = 12.sp, color = Color.Gray)
    val caption = TextStyle(fontSize = 12.sp)
    val fitEditorSectionTitle = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

object IxlavikTypography {
    val dialogTitle = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.Medium)
}

object IxlavikTheme {
    val colors: IxlavikColors
        /**
         * Read from the nearest IxlavikTheme provider, so the palette follows the current light or
         * dark choice.
         */
        @Composable @ReadOnlyComposable get() = localIxlavikColors.current
    val spacing = IxlavikSpacing
    val sizes = IxlavikSizes
    val textStyles = IxlavikTextStyles
    val typography = IxlavikTypography
    val iconStyle = MaterialIcons.Outlined
    val autoMirroredIconStyle = MaterialIcons.AutoMirrored.Outlined
    val dialogShape: Shape = RoundedCornerShape(8.dp)
    /**
     * An Int argument gives a percentage of the shape's size, so this corner scales with the icon,
     * unlike the fixed 8.dp of dialogShape.
     */
    val eveTypeRenderingClip: Shape = RoundedCornerShape(15)
}

@Composable
fun IxlavikTheme(content: @Composable () -> Unit) {
    // Any style other than Light or Dark follows the operating system's dark setting.
    val dark = when (IxlavikContext.settings.colorThemeStyle) {
        ColorThemeStyle.Light -> false
        ColorThemeStyle.Dark -> true
        else -> isSystemInDarkTheme()
    }
    // Remembered per dark flag, so the Material colors are rebuilt only when the theme flips, not
    // on every recomposition.
    val m2Colors = remember(dark) {
        if (dark) darkColors(primary = Color(0xFF82B1FF), secondary = Color(0xFF4DD0E1))
        else lightColors(primary = Color(0xFF1E5AA8), secondary = Color(0xFF00838F))
    }
    // The Material 3 scheme reuses the Material 2 primary and secondary colors so that both
    // libraries' components match; all other roles keep each library's defaults.
    val m3Colors = remember(dark) {
        if (dark) darkColorScheme(primary = m2Colors.primary, secondary = m2Colors.secondary)
        else lightColorScheme(primary = m2Colors.primary, secondary = m2Colors.secondary)
    }
    // Nesting order: Material 2 outside, Material 3 inside it, then the extra palette, then
    // TooltipHost. The tooltip popup's Surface and text therefore see all three.
    MaterialTheme(colors = m2Colors) {
        androidx.compose.material3.MaterialTheme(colorScheme = m3Colors) {
            CompositionLocalProvider(localIxlavikColors provides if (dark) DarkColors else LightColors) {
                TooltipHost(content)
            }
        }
    }
}

/**
 * Forwards every parameter to the Material 2 TextField. The first sixteen are passed by position,
 * so their order must match that signature. maxLines defaults to 1 for a single-line field and is
 * otherwise unlimited.
 */
@Composable
fun IxlavikTheme.TextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    textStyle: TextStyle = LocalTextStyle.current,
    label: @Composable (() -> Unit)? = null,
    placeholder: @Composable (() -> Unit)? = null,
    leadingIcon: @Composable (() -> Unit)? = null,
    trailingIcon: @Composable (() -> Unit)? = null,
    isError: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions(),
    singleLine: Boolean = false,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    shape: Shape = TextFieldDefaults.TextFieldShape,
    colors: TextFieldColors = TextFieldDefaults.textFieldColors(),
) = MaterialTextField(
    value, onValueChange, modifier, enabled, readOnly, textStyle, label, placeholder, leadingIcon, trailingIcon,
    isError, visualTransformation, keyboardOptions, keyboardActions, singleLine, maxLines,
    interactionSource = interactionSource, shape = shape, colors = colors,
)

/**
 * Overload for callers that track selection through TextFieldValue; only a few options are
 * exposed, and the rest keep Material's defaults.
 */
@Composable
fun IxlavikTheme.TextField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier,
    readOnly: Boolean = false,
    label: @Composable (() -> Unit)? = null,
    placeholder: @Composable (() -> Unit)? = null,
    singleLine: Boolean = false,
) = MaterialTextField(
    value, onValueChange, modifier, readOnly = readOnly, label = label, placeholder = placeholder, singleLine = singleLine,
)

/**
 * Outlined variant whose colors default to Material's outlined text field colors rather than the
 * filled ones.
 */
@Composable
fun IxlavikTheme.OutlinedTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    readOnly: Boolean = false,
    label: @Composable (() -> Unit)? = null,
    trailingIcon: @Composable (() -> Unit)? = null,
    singleLine: Boolean = false,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    colors: TextFieldColors = TextFieldDefaults.outlinedTextFieldColors(),
) = MaterialOutlinedTextField(
    value, onValueChange, modifier, readOnly = readOnly, label = label, trailingIcon = trailingIcon,
    singleLine = singleLine, maxLines = maxLines, colors = colors,
)

@Composable
fun IxlavikTheme.OutlinedTextField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier,
    readOnly: Boolean = false,
    label: @Composable (() -> Unit)? = null,
    placeholder: @Composable (() -> Unit)? = null,
    singleLine: Boolean = false,
) = MaterialOutlinedTextField(
    value, onValueChange, modifier, readOnly = readOnly, label = label, placeholder = placeholder, singleLine = singleLine,
)

@Composable
fun IxlavikTheme.RadioButton(selected: Boolean, onClick: (() -> Unit)?, modifier: Modifier = Modifier, enabled: Boolean = true) =
    MaterialRadioButton(selected, onClick, modifier, enabled)

@Composable
fun IxlavikTheme.Switch(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) = MaterialSwitch(checked, onCheckedChange, modifier, enabled)
