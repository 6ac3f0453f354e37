/*
 * Lets the user choose the options for exporting fits, then hands them on. The dialog keeps no
 * state of its own: it shows the dialogValues it is given and reports every change through
 * onDialogValuesChange as a copy with one field replaced. Confirming turns the current values into
 * FitExportOptions, calls onExport, and then dismisses the dialog. Each checkbox row edits one
 * flag of the EFT options.
 */
package ixlavik.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Checkbox
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ixlavik.FitExportOptionSettings
import ixlavik.formats.EftExportOptions
import ixlavik.ui.widgets.DialogInitiallyFocusedButton
import ixlavik.ui.widgets.InnerDialog

/**
 * Eft is the only kind of export options at present.
 */
sealed interface FitExportOptions {
    class Eft(val eftOptions: EftExportOptions) : FitExportOptions
}

/**
 * Always gives the EFT variant, built from the current EFT settings.
 */
fun FitExportOptionSettings.toFitExportOptions(): FitExportOptions = FitExportOptions.Eft(eftExportOptions)

@Composable
fun FitExportOptionsDialog(
    dialogValues: FitExportOptionSettings,
    onDialogValuesChange: (FitExportOptionSettings) -> Unit,
    onDismiss: () -> Unit,
    exportButtonText: String,
    onExport: (FitExportOptions) -> Unit,
) {
    // The confirm button takes the initial focus, so pressing Enter right away exports with the
    // values shown.
    InnerDialog(
        title = "Export Options",
        confirmText = exportButtonText,
        onConfirm = {
            onExport(dialogValues.toFitExportOptions())
            onDismiss()
        },
        onDismiss = onDismiss,
        initiallyFocusedButton = DialogInitiallyFocusedButton.Confirm,
    ) {
        // Changes to the EFT options are stored back into the settings by copying them with the
        // new EFT part.
        EftExportOptionsEditor(
            options = dialogValues.eftExportOptions,
            onOptionsChange = { onDialogValuesChange(dialogValues.copy(eftExportOptions = it)) },
        )
    }
}

@Composable
private fun EftExportOptionsEditor(options: EftExportOptions, onOptionsChange: (EftExportOptions) -> Unit) {
    Column {
        // Each row copies the options with only its own flag changed, leaving the other flags as
        // they were.
        OptionCheckbox("Loaded charges", options.loadedCharges) { onOptionsChange(options.copy(loadedCharges = it)) }
        OptionCheckbox("Implants", options.implants) { onOptionsChange(options.copy(implants = it)) }
        OptionCheckbox("Boosters", options.boosters) { onOptionsChange(options.copy(boosters = it)) }
        OptionCheckbox("Cargo", options.cargo) { onOptionsChange(options.copy(cargo = it)) }
        OptionCheckbox("Mutated attributes", options.mutatedAttributes) { onOptionsChange(options.copy(mutatedAttributes = it)) }
    }
}

@Composable
private fun OptionCheckbox(text: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.clickable { onCheckedChange(!checked) }.padding(end = 8.dp),
    ) {
        Checkbox(checked = checked, onCheckedChange = onCheckedChange, colors = IxlavikTheme.colors.checkboxColors())
        Text(text)
    }
}
