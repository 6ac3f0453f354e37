/*
 * One fit's modifiers acting on another fit; it belongs to the target fit and has its own enabled
 * state. The modules and drones of the source that act on the target are Compose state, which only
 * this module can set.
 */
package ixlavik.fitting

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * [target] fit is affected by modifiers of a different [source] fit
 */
@Stable
class RemoteEffect(
    val target: Fit,
    val source: Fit,
) : FitItemWithEnabledState {

    override val enabledState = EnabledState()

    override val fit: Fit
        get() = target

    var affectingModules: Set<Module> by mutableStateOf(emptySet())
        internal set

    var affectingDrones: Set<DroneGroup> by mutableStateOf(emptySet())
        internal set

    fun isByAuxiliaryFit() = source.isAuxiliary()

    override fun toString(): String = "Affecting fit of $source on $target"

    /**
     * Equality is by identity, so two effects between the same pair of fits stay distinct in sets
     * and maps.
     */
    override fun equals(other: Any?) = this === other
    override fun hashCode() = System.identityHashCode(this)
}
