/*
 * Serializable choice of light, dark or system-following colour theme.
 */
package ixlavik

import kotlinx.serialization.Serializable

@Serializable
enum class ColorThemeStyle { Light, Dark, System }
