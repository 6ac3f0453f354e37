/*
 * Writes the issue list's size into the shared count state.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.MutableState

internal class IssueCountUpdater(
    private val issues: List<FitIssue>,
    private val displayedIssuesCount: MutableState<Int>
    ) {

    suspend fun update() {
        // An empty list leaves the previous count in place rather than showing zero.
        if (issues.isNotEmpty()) {
            displayedIssuesCount.value = issues.size
        }
    }

}
