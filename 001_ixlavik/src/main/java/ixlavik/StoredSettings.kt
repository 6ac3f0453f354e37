/*
 * Holds the application's persisted settings as one kotlinx-serializable tree: window layouts,
 * tournament state, skill set, theme, UI scale, export options and templates, pinned searches,
 * optimizer, prices, releases and analytics. Every property has a default, so decoding accepts
 * data with absent keys, and a fresh instance gives the initial state. Nested groups are held as
 * val references, while simple choices are var so callers can reassign them.
 */
package ixlavik

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ixlavik.formats.EftExportOptions
import kotlin.math.roundToInt
import kotlin.time.Duration.Companion.minutes

/**
 * SerialName fixes the stored key, so a property such as uiScaleFactorPct can be renamed in code
 * while stored data still uses uiScalePct; changing a SerialName changes the key that is read and
 * written. Battle duration defaults to 10 minutes, stored as 600000 milliseconds. The UI scale is
 * kept as a rounded percentage, so a scale of 1.25 becomes 125.
 */
@Serializable
data class StoredSettings(
    val mainWindow: StoredFitWindowSettings = StoredFitWindowSettings(),
    @SerialName("secondaryWindows") val secondaryFitWindows: MutableList<StoredFitWindowSettings> = mutableListOf(),
    val marketTreeWindow: StoredWindowSettingsWithOpenState = StoredWindowSettingsWithOpenState(),
    val tournamentWindow: StoredTournamentWindowSettings = StoredTournamentWindowSettings(),
    var defaultSkillSetId: Int = BuiltInSkillSets.default.skillSetId,
    var cargoPackingDialogBattleDuration: Int = 10.minutes.inWholeMilliseconds.toInt(),
    var activeTournamentId: String? = null,
    var doNotAskAboutNonCurrentButActiveTournament: Boolean = false,
    var colorThemeStyle: ColorThemeStyle = ColorThemeStyle.System,
    @SerialName("uiScalePct") var uiScaleFactorPct: Int = (defaultApplicationUiScale * 100).roundToInt(),
    @SerialName("fitExportOptionsDialog") var fitExportOptionsDialogValues: FitExportOptionSettings = FitExportOptionSettings(
        EftExportOptions.IncludeAll
    ),
    @SerialName("fitExportOptions") var regularFitExportOptions: FitExportOptionSettings = FitExportOptionSettings(
        EftExportOptions.IncludeAll
    ),
    val graphs: StoredGraphSettings = StoredGraphSettings(),
    @SerialName("compositionExportOptions") var compositionExportOptions: CompositionExportOptionSettings = CompositionExportOptionSettings(
        true,
        true,
        true,
        true,
        false
    ),
    @SerialName("compositionExportTemplates") var compositionExportTemplates: CompositionExportTemplatesSettings = CompositionExportTemplatesSettings(
        "",
        "",
        "",
        ""
    ),

    @SerialName("pinnedFitSearches") var pinnedFitSearches: List<String> = listOf(),
    @SerialName("fitOptimizer") val fitOptimizer: StoredFitOptimizerSettings = StoredFitOptimizerSettings(),
    @SerialName("prices") val prices: StoredEveItemPricesSettings = StoredEveItemPricesSettings(),
    @SerialName("ixlavikReleases") val ixlavikReleases: StoredIxlavikReleasesSettings = StoredIxlavikReleasesSettings(),
    @SerialName("analytics") val analytics: StoredAnalyticsSettings = StoredAnalyticsSettings(),
)
