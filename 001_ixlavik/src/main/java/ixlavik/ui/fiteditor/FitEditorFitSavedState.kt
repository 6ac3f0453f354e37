package ixlavik.ui.fiteditor

/**
 * What the fit editor keeps for a fit between openings of its window: its undo/redo history.
 */
class FitEditorFitSavedState {
    /**
     * The editor's undo/redo history; the editor decides its type.
     */
    var undoRedoHistory: Any? = null

    /**
     * The fit was changed from outside the editor, so the history no longer applies.
     */
    fun onFitEditedExternally() {
        // The next fitEditorUndoRedoQueueOf call then starts an empty queue.
        undoRedoHistory = null
    }
}
