/*
 * Calls a handler when the primary mouse button goes down with a chosen click count, optionally
 * consuming the changes. The loop runs until pointerInput cancels it, which happens when any of
 * its three keys changes.
 */
package compose.input

import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.awtEventOrNull
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.pointerInput

enum class ClickCount { SINGLE, DOUBLE }

fun Modifier.onMousePress(
    clickCount: ClickCount = ClickCount.SINGLE,
    consumeEvent: Boolean = false,
    onPress: (PointerEvent) -> Unit,
): Modifier = pointerInput(clickCount, consumeEvent, onPress) {
    awaitPointerEventScope {
        while (true) {
            val event = awaitPointerEvent()
            if (event.type != PointerEventType.Press || !event.buttons.isPrimaryPressed) continue
            // AWT counts the clicks with the platform's multi-click interval.
            if (event.awtEventOrNull?.clickCount == clickCount.ordinal + 1) {
                if (consumeEvent) event.changes.forEach { it.consume() }
                onPress(event)
            }
        }
    }
}
