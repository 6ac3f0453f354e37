/*
 * Setting panes that each read `IxlavikContext.settings` and write a change back to it from a
 * click or edit callback. The option panes hold immutable option objects: every checkbox or
 * template edit builds a changed copy with `copy` and assigns the whole object back, so nothing is
 * changed in place. `CheckboxWithText` and `TemplateField` are shared row helpers, and
 * `SectionTitle` supplies the headings. The skill set pane is the only one with local state: it
 * keeps its own default id so the star moves at once, saves the id to settings, and runs the skill
 * set switch in a coroutine.
 */
package ixlavik.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.Checkbox
import androidx.compose.material.ContentAlpha
import androidx.compose.material.IconButton
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import ixlavik.AnalyticsConsent
import ixlavik.BuiltInSkillSets
import ixlavik.ColorThemeStyle
import ixlavik.FitExportOptionSettings
import ixlavik.IxlavikContext
import ixlavik.USER_FILES_DIR
import ixlavik.defaultApplicationUiScale
import ixlavik.formats.EftExportOptions
import ixlavik.tournaments.tournamentDescriptorById
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.OutlinedTextField
import ixlavik.ui.tooltip
import ixlavik.ui.widgets.RadioButtonWithText
import ixlavik.utils.OutlinedDropdownField
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * UI scale choices in percent. The stored scale is merged into this list below, so a value that is
 * not on it can still be shown and kept.
 */
private val UiScalePercentages = listOf(50, 60, 70, 75, 80, 90, 100, 110, 125, 150, 175, 200)

private val paneArrangement = Arrangement.spacedBy(6.dp)

@Composable
internal fun AppearancePane() {
    val settings = IxlavikContext.settings
    Column(verticalArrangement = paneArrangement) {
        SectionTitle("Theme")
        for (style in listOf(ColorThemeStyle.System, ColorThemeStyle.Light, ColorThemeStyle.Dark)) {
            RadioButtonWithText(
                text = if (style == ColorThemeStyle.System) "Same as the system" else style.name,
                selected = settings.colorThemeStyle == style,
                onClick = { settings.colorThemeStyle = style },
            )
        }
        SectionTitle("Size")
        // Read once per composition. The dropdown shows the list plus this value, deduplicated and
        // sorted: a stored 130 gives …, 125, 130, 150, …, while a stored 100 appears only once.
        val scale = settings.uiScaleFactorPct
        OutlinedDropdownField(
            items = (UiScalePercentages + scale).distinct().sorted(),
            selectedItem = scale,
            onItemSelected = { _, pct -> settings.uiScaleFactorPct = pct },
            itemToString = { "$it%" },
            modifier = Modifier.width(160.dp),
            label = "UI scale",
        )
        // `defaultApplicationUiScale` is a fraction that is turned into a whole percent, so 1.25
        // shows "125%".
        Text(
            text = "The default for this screen is ${(defaultApplicationUiScale * 100).roundToInt()}%",
            style = IxlavikTheme.textStyles.detailedText,
        )
    }
}

@Composable
internal fun FitExportOptionsPane() {
    val settings = IxlavikContext.settings
    Column(verticalArrangement = paneArrangement) {
        SectionTitle("Copied fits")
        Text(
            text = "What a fit copied to the clipboard includes. Copying with options asks each time.",
            style = IxlavikTheme.textStyles.detailedText,
        )
        // This is a snapshot for the current composition. Each checkbox copies it with one field
        // changed, and the write triggers recomposition, which reads the new value.
        val eft = settings.regularFitExportOptions.eftExportOptions
        // Wraps the edited EFT options in a new `FitExportOptionSettings` and assigns it, so the
        // property setter sees every change.
        fun setEft(options: EftExportOptions) {
            settings.regularFitExportOptions = FitExportOptionSettings(options)
        }
        CheckboxWithText("Loaded charges", eft.loadedCharges) { setEft(eft.copy(loadedCharges = it)) }
        CheckboxWithText("Implants", eft.implants) { setEft(eft.copy(implants = it)) }
        CheckboxWithText("Boosters", eft.boosters) { setEft(eft.copy(boosters = it)) }
        CheckboxWithText("Cargo", eft.cargo) { setEft(eft.copy(cargo = it)) }
        CheckboxWithText("Mutated attributes", eft.mutatedAttributes) { setEft(eft.copy(mutatedAttributes = it)) }

        SectionTitle("Exported compositions")
        // This uses the same copy-and-assign pattern as the EFT options. Each lambda copies the
        // snapshot taken here.
        val composition = settings.compositionExportOptions
        CheckboxWithText("Ship cost", composition.shipCost) { settings.compositionExportOptions = composition.copy(shipCost = it) }
        CheckboxWithText("Fit name", composition.fitName) { settings.compositionExportOptions = composition.copy(fitName = it) }
        CheckboxWithText("Fits", composition.fits) { settings.compositionExportOptions = composition.copy(fits = it) }
        CheckboxWithText("Note", composition.note) { settings.compositionExportOptions = composition.copy(note = it) }
        CheckboxWithText("Inactive ships", composition.inactiveShips) { settings.compositionExportOptions = composition.copy(inactiveShips = it) }

        SectionTitle("Composition export templates")
        Text("Leave a template empty to use the built-in text. Placeholders: {name}, {cost}, {note}; in Ship and Fit also {index}, {ship}, {fit}, {status}; in Fit also {eft}.", style = IxlavikTheme.textStyles.detailedText)
        // Each field is stored as typed on every keystroke. An empty string is kept as it is, and
        // the hint above tells the user that empty means the built-in text.
        val templates = settings.compositionExportTemplates
        TemplateField("Header", templates.header) { settings.compositionExportTemplates = templates.copy(header = it) }
        TemplateField("Ship", templates.ship) { settings.compositionExportTemplates = templates.copy(ship = it) }
        TemplateField("Fit", templates.fit) { settings.compositionExportTemplates = templates.copy(fit = it) }
        TemplateField("Footer", templates.footer) { settings.compositionExportTemplates = templates.copy(footer = it) }
    }
}

/**
 * The whole row is the toggle target, with the checkbox role for accessibility. The inner
 * `Checkbox` gets a null `onCheckedChange`, so a click anywhere, including on the box, reaches
 * `onCheckedChange` exactly once.
 */
@Composable
private fun CheckboxWithText(text: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.toggleable(value = checked, role = Role.Checkbox, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = checked, onCheckedChange = null, colors = IxlavikTheme.colors.checkboxColors())
        Text(text, Modifier.padding(start = 4.dp, end = 8.dp))
    }
}

/**
 * This holds no local text state: the shown value is whatever the caller passes back after
 * `onValueChange`. The field wraps up to 4 lines.
 */
@Composable
private fun TemplateField(label: String, value: String, onValueChange: (String) -> Unit) {
    IxlavikTheme.OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        maxLines = 4,
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
internal fun SkillSetsPane() {
    val settings = IxlavikContext.settings
    val skillSets = IxlavikContext.skillSets
    val coroutineScope = rememberCoroutineScope()
    // The list is captured once when the pane first composes. Changes to `skillSets.handles` made
    // while the pane stays composed are not picked up.
    val handles = remember { skillSets.handles }
    // An unknown stored id means the built-in default is in use, as at start-up.
    var defaultSkillSetId by remember {
        mutableStateOf(skillSets.handleByIdOrNull(settings.defaultSkillSetId)?.skillSetId ?: BuiltInSkillSets.default.skillSetId)
    }
    Column(Modifier.fillMaxSize()) {
        Text(
            text = "Fits are computed with the default skill set, marked with a star. Click a star to make that skill set the default.",
            style = IxlavikTheme.textStyles.detailedText,
        )
        LazyColumn(Modifier.fillMaxWidth().weight(1f).padding(top = 8.dp)) {
            items(handles, key = { it.skillSetId }) { handle ->
                val isDefault = handle.skillSetId == defaultSkillSetId
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // The order is local state first, so the star moves at once, then the stored
                    // setting, then the suspending switch. The switch runs in the pane's scope,
                    // which is cancelled if the pane leaves composition.
                    IconButton(
                        onClick = {
                            defaultSkillSetId = handle.skillSetId
                            settings.defaultSkillSetId = handle.skillSetId
                            coroutineScope.launch { skillSets.setDefaultSkillSet(handle) }
                        },
                        modifier = Modifier.size(32.dp).tooltip(if (isDefault) "The default skill set" else "Make ${handle.name} the default"),
                    ) {
                        // Only the default skill set's star is drawn at full alpha; the others are
                        // drawn at disabled alpha.
                        CompositionLocalProvider(LocalContentAlpha provides if (isDefault) ContentAlpha.high else ContentAlpha.disabled) {
                            Icons.DefaultSkillSet()
                        }
                    }
                    Text(handle.name)
                    // A negative id marks a built-in skill set.
                    if (handle.skillSetId < 0) {
                        Text(" (built in)", style = IxlavikTheme.textStyles.detailedText)
                    }
                }
            }
        }
    }
}

@Composable
internal fun TournamentsPane() {
    val settings = IxlavikContext.settings
    Column(verticalArrangement = paneArrangement) {
        Text(
            text = "Ships and items that break the active tournament's rules are marked as illegal.",
            style = IxlavikTheme.textStyles.detailedText,
        )
        // A null active tournament id means no rules are checked.
        RadioButtonWithText(
            text = "None",
            selected = settings.activeTournamentId == null,
            onClick = { settings.activeTournamentId = null },
        )
        // There is one radio button per known tournament, in the map's iteration order, each
        // storing that tournament's id.
        for (tournament in tournamentDescriptorById.values) {
            RadioButtonWithText(
                text = tournament.name,
                selected = settings.activeTournamentId == tournament.id,
                onClick = { settings.activeTournamentId = tournament.id },
            )
        }
    }
}

@Composable
internal fun TrackingConsentPane() {
    // Consent and client id both come from this analytics settings object, and the radio buttons
    // write consent straight into it.
    val analytics = IxlavikContext.settings.analytics
    Column(verticalArrangement = paneArrangement) {
        Text("May Ixlavik collect anonymous statistics about how it is used?")
        Text(
            text = "They carry only a random id made on this computer, never your fits or your name.",
            style = IxlavikTheme.textStyles.detailedText,
        )
        RadioButtonWithText(
            text = "Yes",
            selected = analytics.consent == AnalyticsConsent.Yes,
            onClick = { analytics.consent = AnalyticsConsent.Yes },
        )
        RadioButtonWithText(
            text = "No",
            selected = analytics.consent == AnalyticsConsent.No,
            onClick = { analytics.consent = AnalyticsConsent.No },
        )
        // Wrapped so the user can select and copy the id.
        SelectionContainer {
            Text("Anonymous id: ${analytics.clientId}", style = IxlavikTheme.textStyles.detailedText)
        }
    }
}

@Composable
internal fun AboutPane() {
    Column(verticalArrangement = paneArrangement) {
        Text("Ixlavik", style = MaterialTheme.typography.h5)
        // Reads the implementation version from the manifest of the package that holds
        // `SettingsPane`. When there is no package or no version, as when running outside a
        // packaged build, the fallback text is shown.
        Text("Version ${SettingsPane::class.java.`package`?.implementationVersion ?: "(development build)"}")
        Text("A ship fitting program for EVE Online.")
        Text(
            text = "Ship, module and other item data come from the EVE Online static data bundled with the program; " +
                "item prices come from the EVE Online market. EVE Online and its data are the property of CCP hf.; " +
                "Ixlavik is not affiliated with CCP.",
            style = IxlavikTheme.textStyles.detailedText,
        )
        // Selectable so the path can be copied.
        SelectionContainer {
            Text("Your fits and settings are kept in ${USER_FILES_DIR.absolutePath}", style = IxlavikTheme.textStyles.detailedText)
        }
    }
}
