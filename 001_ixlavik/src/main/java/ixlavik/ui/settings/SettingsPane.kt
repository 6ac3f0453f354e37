/*
 * Defines the fixed set of settings panes, each entry bundling a display title, an icon drawer, a
 * vertical-scroll flag and the composable that renders the pane body. Title and icon fulfil
 * PaneDescriptor, while the scroll flag and content are extra properties of this enum alone. The
 * companion exposes Appearance as the default entry.
 */
package ixlavik.ui.settings

import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Engineering
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Output
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.PriceCheck
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ixlavik.ui.widgets.PaneDescriptor

/**
 * The icon lambda takes its Modifier from the caller and hands it straight to Icon, so sizing and
 * placement stay with whoever draws it; content takes no parameters and must pull any state it
 * needs by itself.
 */
enum class SettingsPane(
    override val title: String,
    override val icon: @Composable (Modifier) -> Unit,
    val verticallyScrollable: Boolean,
    val content: @Composable () -> Unit,
) : PaneDescriptor {
    /**
     * The contentDescription strings go to Icon for accessibility and are separate from the title,
     * so changing one leaves the other unchanged.
     */
    Appearance(
        title = "Appearance",
        icon = { modifier ->
            Icon(
                imageVector = Icons.Default.Palette,
                contentDescription = "Palette",
                modifier = modifier,
            )
        },
        verticallyScrollable = true,
        content = { AppearancePane() },
    ),
    FitExportOptions(
        title = "Fit Export",
        icon = { modifier ->
            Icon(
                imageVector = Icons.Default.Output,
                contentDescription = "FitExportOptions",
                modifier = modifier,
            )
        },
        verticallyScrollable = true,
        content = { FitExportOptionsPane() },
    ),
    /**
     * SkillSets and SoftwareUpdates are the only two entries whose verticallyScrollable is false;
     * all six others set it to true.
     */
    SkillSets(
        title = "Skill Sets",
        icon = { modifier ->
            Icon(
                imageVector = Icons.Default.Engineering,
                contentDescription = "Skill Sets",
                modifier = modifier,
            )
        },
        verticallyScrollable = false,
        content = { SkillSetsPane() },
    ),
    Tournaments(
        title = "Tournaments",
        icon = { modifier ->
            Icon(
                imageVector = Icons.Default.EmojiEvents,
                contentDescription = "Tournaments",
                modifier = modifier,
            )
        },
        verticallyScrollable = true,
        content = { TournamentsPane() },
    ),
    Prices(
        title = "Prices",
        icon = { modifier ->
            Icon(
                imageVector = Icons.Default.PriceCheck,
                contentDescription = "Prices",
                modifier = modifier,
            )
        },
        verticallyScrollable = true,
        content = { PricesPane() },
    ),
    TrackingConsent(
        title = "Tracking Consent",
        icon = { modifier ->
            Icon(
                imageVector = Icons.Default.BarChart,
                contentDescription = "Theme",
                modifier = modifier,
            )
        },
        verticallyScrollable = true,
        content = { TrackingConsentPane() },
    ),
    /**
     * The title text differs from the constant name, and Kotlin's name and valueOf use only the
     * constant name, so renaming the title does not change how the entry is looked up by name.
     */
    SoftwareUpdates(
        title = "Ixlavik Updates",
        icon = { modifier ->
            Icon(
                imageVector = Icons.Default.Download,
                contentDescription = "Update list",
                modifier = modifier,
            )
        },
        verticallyScrollable = false,
        content = { SoftwareUpdatesPane() },
    ),
    About(
        title = "About Ixlavik",
        icon = { modifier ->
            Icon(
                imageVector = Icons.Default.Info,
                contentDescription = "About",
                modifier = modifier,
            )
        },
        verticallyScrollable = true,
        content = { AboutPane() },
    ),
    /**
     * This semicolon is required by Kotlin because the enum body continues after its entry list.
     */
    ;

    companion object {
        /**
         * A getter with no backing field, so every read returns Appearance directly.
         */
        val default: SettingsPane get() = Appearance
    }
}
