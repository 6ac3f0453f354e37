package ixlavik

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ixlavik.storage.StoredFit

/**
 * A reference to a stored fit, cheap to list and search without loading the fit into the engine.
 * Compared by identity; FitsContext keeps one per fit.
 */
@Stable
class FitHandle internal constructor(storedFit: StoredFit) {
    /**
     * Plain value, since a fit's id never changes.
     */
    val fitId = storedFit.id

    var name by mutableStateOf(storedFit.name)
        /**
         * Set only within the module, after the repository has the new value.
         */
        internal set

    var tags by mutableStateOf(storedFit.tags)
        internal set

    var shipTypeId by mutableStateOf(storedFit.shipTypeId)
        internal set

    override fun toString() = "FitHandle($fitId, $name)"
}
