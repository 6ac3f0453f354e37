package ixlavik.ui.fiteditor

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.focus.FocusRequester
import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine

/**
 * The context in which fit-editing actions are performed and reverted.
 */
object FitEditorUndoRedoContext

/**
 * An undoable edit of a fit.
 */
interface FitEditingAction {
    /**
     * Only code with FitEditorUndoRedoContext in scope can run these, as the queue does inside the
     * engine's modification.
     */
    context(FitEditorUndoRedoContext)
    fun FittingEngine.ModificationScope.performEdit()

    context(FitEditorUndoRedoContext)
    fun FittingEngine.ModificationScope.revertEdit()
}

/**
 * The fit editor's undo/redo history of one fit. Every edit runs through the fitting engine, which
 * recomputes the fit and has it saved.
 */
class FitEditorUndoRedoQueue(val fit: Fit) {
    private val undoStack = ArrayDeque<FitEditingAction>()
    private val redoStack = ArrayDeque<FitEditingAction>()

    /**
     * Compose state, so the undo and redo buttons follow the stacks; only updateState writes them.
     */
    var canUndo by mutableStateOf(false)
        private set
    var canRedo by mutableStateOf(false)
        private set

    // The slot row that had the focus before the last edit
    internal var focusedRow: FocusRequester? = null

    private fun updateState() {
        canUndo = undoStack.isNotEmpty()
        canRedo = redoStack.isNotEmpty()
    }

    private fun modify(block: FittingEngine.ModificationScope.() -> Unit) =
        IxlavikContext.fits.fittingEngine.modifyBlocking(block)

    fun perform(action: FitEditingAction) {
        // The edit runs before the action is pushed, so one that throws is not recorded.
        modify { with(FitEditorUndoRedoContext) { with(action) { performEdit() } } }
        undoStack.addLast(action)
        // A new edit drops the redo history.
        redoStack.clear()
        updateState()
    }

    fun undo() {
        // With an empty stack nothing happens.
        val action = undoStack.removeLastOrNull() ?: return
        modify { with(FitEditorUndoRedoContext) { with(action) { revertEdit() } } }
        redoStack.addLast(action)
        updateState()
    }

    fun redo() {
        val action = redoStack.removeLastOrNull() ?: return
        modify { with(FitEditorUndoRedoContext) { with(action) { performEdit() } } }
        undoStack.addLast(action)
        updateState()
    }
}

/**
 * The undo/redo queue of [fit], kept in its [FitEditorFitSavedState] while the program runs.
 */
fun fitEditorUndoRedoQueueOf(fit: Fit): FitEditorUndoRedoQueue {
    val savedState = IxlavikContext.fitEditorSavedFitStateFor(fit)
    // A history of another type, or one dropped after an external edit, is replaced by a new,
    // empty queue.
    return (savedState.undoRedoHistory as? FitEditorUndoRedoQueue)
        ?: FitEditorUndoRedoQueue(fit).also { savedState.undoRedoHistory = it }
}

class FitEditorEditActions(private val undoRedoQueue: FitEditorUndoRedoQueue) {
    /**
     * Performs the action [action] returns, if any.
     */
    fun editFit(action: () -> FitEditingAction?) {
        action()?.let(undoRedoQueue::perform)
    }

    fun performEdit(action: FitEditingAction?, afterEdit: () -> Unit) {
        if (action == null) return
        undoRedoQueue.perform(action)
        afterEdit()
    }

    /**
     * Gives the focus back to the slot row that had it before the edit.
     */
    fun openContextMenuForPreviousItem() {
        // requestFocus throws when the requester is attached to nothing; that failure is ignored.
        undoRedoQueue.focusedRow?.let { runCatching { it.requestFocus() } }
    }
}

fun fitEditorEditActions(fit: Fit, undoRedoQueue: FitEditorUndoRedoQueue): FitEditorEditActions {
    // Keeps one fit's edits out of another fit's history.
    require(undoRedoQueue.fit == fit) { "The undo/redo queue is not of $fit" }
    return FitEditorEditActions(undoRedoQueue)
}

val localFit = staticCompositionLocalOf<Fit> { error("No fit provided") }

val localFitEditorUndoRedoQueue = staticCompositionLocalOf<FitEditorUndoRedoQueue> { error("No undo/redo queue provided") }

/**
 * An action built from a pair of engine edits.
 */
fun fitEditingAction(
    perform: FittingEngine.ModificationScope.() -> Unit,
    revert: FittingEngine.ModificationScope.() -> Unit,
): FitEditingAction = object : FitEditingAction {
    // The lambdas run on every perform and revert, so they must rebuild state from values captured
    // when the action was made.
    context(FitEditorUndoRedoContext)
    override fun FittingEngine.ModificationScope.performEdit() = perform()

    context(FitEditorUndoRedoContext)
    override fun FittingEngine.ModificationScope.revertEdit() = revert()
}
