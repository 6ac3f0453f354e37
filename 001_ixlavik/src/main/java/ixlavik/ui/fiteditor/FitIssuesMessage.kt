/*
 * Builds one warning text from fit issues: a single issue gives its message alone, while several
 * give bulleted lines.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable

internal class FitIssuesMessage(private val issues: List<FitIssue>) {

    @Composable
    fun message(): String {
        return if (issues.size == 1) {
            issues.first().warningMessage
        } else {
            // Issues A and B give "• A\n• B"; an empty list still gives the bare prefix "• ".
            issues.joinToString(
                separator = "\n• ",
                prefix = "• ",
                transform = { fitIssue -> fitIssue.warningMessage }
            )
        }
    }

}
