/*
 * Shows a delayed text tooltip for any element marked with Modifier.tooltip. Each TooltipHost
 * holds one state with at most one request. Every marked element watches its pointer events; after
 * the pointer rests on it for 500 ms, it puts its own request, with the text and a window
 * position, into that shared state. TooltipHost then draws the request in a Popup kept inside the
 * window. Leaving, pressing or disposing an element clears only a request that the same element
 * owns, so an older element cannot hide a newer element's tooltip.
 */
package ixlavik.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import compose.utils.EasyTooltipPlacement
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

private class TooltipRequest(val owner: Any, val text: String, val position: Offset)

private class TooltipHostState {
    var request by mutableStateOf<TooltipRequest?>(null)

    fun hide(owner: Any) {
        // The identity check keeps one element's exit from closing a tooltip that another element
        // has since put up.
        if (request?.owner === owner) request = null
    }
}

/**
 * Null outside a TooltipHost, where Modifier.tooltip does nothing.
 */
private val localTooltipHost = staticCompositionLocalOf<TooltipHostState?> { null }

// Shows the tooltip requested by a Modifier.tooltip below it; position is in window pixels.
@Composable
internal fun TooltipHost(content: @Composable () -> Unit) {
    val state = remember { TooltipHostState() }
    CompositionLocalProvider(localTooltipHost provides state, content = content)
    // The content is always composed; the popup is added after it only while a request exists.
    val request = state.request ?: return
    val positionProvider = remember(request.position) {
        object : PopupPositionProvider {
            /**
             * The position is clamped into the window. With a window 1000 wide, a popup 120 wide
             * and x = 950, x becomes 880. A popup wider than the window is pinned to x = 0 by
             * coerceAtLeast.
             */
            override fun calculatePosition(
                anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize
            ) = IntOffset(
                request.position.x.roundToInt().coerceAtMost(windowSize.width - popupContentSize.width).coerceAtLeast(0),
                request.position.y.roundToInt().coerceAtMost(windowSize.height - popupContentSize.height).coerceAtLeast(0),
            )
        }
    }
    Popup(popupPositionProvider = positionProvider) {
        Surface(shape = IxlavikTheme.dialogShape, elevation = 4.dp) {
            Text(request.text, Modifier.padding(horizontal = 8.dp, vertical = 4.dp), style = IxlavikTheme.textStyles.caption)
        }
    }
}

fun Modifier.tooltip(text: String, placement: EasyTooltipPlacement = EasyTooltipPlacement.Pointer()): Modifier = composed {
    val host = localTooltipHost.current ?: return@composed Modifier
    // A fresh object for each use of the modifier identifies this element's requests.
    val owner = remember { Any() }
    var bounds by remember { mutableStateOf(Rect.Zero) }
    // Clears this element's tooltip when the element leaves the composition or the host changes.
    DisposableEffect(host) { onDispose { host.hide(owner) } }
    // After each composition, an open tooltip of this element whose text has changed is replaced
    // with the new text at the same position.
    SideEffect {
        host.request?.let { if (it.owner === owner && it.text != text) host.request = TooltipRequest(owner, text, it.position) }
    }
    // The bounds turn element-local pointer positions into window coordinates. pointerInput
    // restarts when host, text or placement change, which cancels any pending timer and resets
    // pressed.
    onGloballyPositioned { bounds = it.boundsInWindow() }.pointerInput(host, text, placement) {
        coroutineScope {
            var pending: Job? = null
            var pressed = false
            awaitPointerEventScope {
                while (true) {
                    val event = awaitPointerEvent()
                    when (event.type) {
                        // No timer starts after a press until the pointer exits, and none while
                        // this element's tooltip is already up, so small moves neither restart nor
                        // move it.
                        PointerEventType.Enter, PointerEventType.Move -> if (!pressed && host.request?.owner !== owner) {
                            val pointer = event.changes.first().position
                            // Pointer placement follows the pointer, while Element placement
                            // anchors at the element's bottom-left corner wherever the pointer is;
                            // either anchor is then shifted by the placement's offset.
                            val anchor = when (placement) {
                                is EasyTooltipPlacement.Pointer -> bounds.topLeft + pointer
                                is EasyTooltipPlacement.Element -> bounds.bottomLeft
                            }
                            val position = anchor + Offset(placement.offset.x.toPx(), placement.offset.y.toPx())
                            // Each move restarts the 500 ms wait, so the tooltip appears only once
                            // the pointer has stayed still that long.
                            pending?.cancel()
                            pending = launch {
                                delay(500)
                                host.request = TooltipRequest(owner, text, position)
                            }
                        }
                        PointerEventType.Exit, PointerEventType.Press -> {
                            // A press sets pressed, and an exit clears it, so the next hover can
                            // show the tooltip again.
                            pressed = event.type == PointerEventType.Press
                            pending?.cancel()
                            host.hide(owner)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Plain-function form of Modifier.tooltip, using the default Pointer placement.
 */
fun tooltip(modifier: Modifier, text: String) = modifier.tooltip(text)
