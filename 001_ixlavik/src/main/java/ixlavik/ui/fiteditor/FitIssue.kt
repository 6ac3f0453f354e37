package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable

/**
 * Holds a warning and a list of possible fixes for it.
 */
internal class FitIssue(
    val warningMessage: String,
    val fixes: List<Fix>
) {
    /**
     * Lets callers list fixes inline without building a list. The vararg array is copied by
     * toList, so changing it afterwards does not change this issue's fixes.
     */
    constructor(warningMessage: String, vararg fixes: Fix) : this(warningMessage, fixes.toList())

    /**
     * A fix for a fit issue.
     *
     * @param text The text to display to the user for this fix.
     * @param action The action to perform to resolve the fit issue.
     */
    class Fix(
        val text: String,
        val action: Action?
    ) {
        /**
         * An action to perform to resolve a fit issue.
         */
        sealed interface Action

        /**
         * An action that performs an edit on the fit.
         *
         * @param editingActionProvider Returns the editing action to perform.
         */
        class EditFit(val editingActionProvider: () -> FitEditingAction) : Action

        /**
         * An action that emits UI.
         *
         * @param ui The composable to display; receives a function as its argument.
         */
        class EmitUi(val ui: @Composable (() -> Unit) -> Unit) : Action
    }
}
