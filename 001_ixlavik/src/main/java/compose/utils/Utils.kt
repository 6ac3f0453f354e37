/*
 * Small Compose helpers shared by the widgets: composition locals, modifiers and tooltip placement
 * values. The modifiers that keep state use composed, so each element gets its own remembered
 * interaction source or focus flag.
 */
package compose.utils

import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import java.awt.Window

/**
 * A dynamic local defaulting to true, so content outside any provider counts as enabled, and
 * readers recompose when the provided value changes.
 */
val LocalEnabled = compositionLocalOf { true }

/**
 * There is no usable default: reading this without a provider throws.
 */
val localWindow = staticCompositionLocalOf<Window> { error("No window provided") }

@Composable
fun ProvideEnabledLocalContentAlpha(enabled: Boolean, content: @Composable () -> Unit) {
    CompositionLocalProvider(
        LocalEnabled provides enabled,
        LocalContentAlpha provides if (enabled) LocalContentAlpha.current else ContentAlpha.disabled,
        content = content,
    )
}

fun Modifier.highlightOnHover(color: Color = Color.Unspecified): Modifier = composed {
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    // Without a given colour, the highlight is the current content colour at 8% alpha.
    val highlight = if (color.isSpecified) color else LocalContentColor.current.copy(alpha = 0.08f)
    hoverable(interactionSource).background(if (hovered) highlight else Color.Transparent)
}

fun Modifier.onFocusLost(action: () -> Unit): Modifier = composed {
    var hadFocus by remember { mutableStateOf(false) }
    onFocusChanged {
        // Fires only on a change from focused to unfocused; an initial callback without focus does
        // nothing, because hadFocus starts false.
        if (hadFocus && !it.hasFocus) action()
        hadFocus = it.hasFocus
    }
}

@Composable
fun HSpacer(width: Dp) = Spacer(Modifier.width(width))

sealed interface EasyTooltipPlacement {
    // Added to the anchor position; the defaults are 20 dp down from the pointer and 4 dp down
    // from the element.
    val offset: DpOffset

    // Below the mouse pointer.
    class Pointer(override val offset: DpOffset = DpOffset(0.dp, 20.dp)) : EasyTooltipPlacement

    // Below the element.
    class Element(override val offset: DpOffset = DpOffset(0.dp, 4.dp)) : EasyTooltipPlacement
}
