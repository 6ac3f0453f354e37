/*
 * Serializable window state: bounds in dp with conversions to Compose's window position and size,
 * a base class holding optional bounds, and subclasses that add an open flag, a fit id or a
 * tournament id.
 */
package ixlavik

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import kotlinx.serialization.Serializable

/**
 * Window bounds in dp.
 */
@Serializable
data class StoredWindowBounds(val x: Int, val y: Int, val width: Int, val height: Int) {
    /**
     * Computed on each read, so the bounds are stored once as plain ints.
     */
    val position: WindowPosition get() = WindowPosition(x.dp, y.dp)
    val size: DpSize get() = DpSize(width.dp, height.dp)
}

@Serializable
open class StoredWindowSettings {
    /**
     * Null means no bounds have been stored yet.
     */
    var bounds: StoredWindowBounds? = null
}

@Serializable
class StoredWindowSettingsWithOpenState : StoredWindowSettings() {
    var open: Boolean = false
}

@Serializable
class StoredFitWindowSettings(var fitId: Int? = null) : StoredWindowSettings()

@Serializable
class StoredTournamentWindowSettings : StoredWindowSettings() {
    var tournamentId: String? = null
}
