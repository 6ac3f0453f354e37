/*
 * Wraps AWT's native FileDialog as a Compose composable for choosing one file to open or save. The
 * read and write helpers turn a File or a filename into the string file and directory arguments
 * plus a LOAD or SAVE mode, then delegate to NativeFilePickerDialog. That function builds the
 * dialog lazily inside remember, hands the factory to AwtWindow, and passes the chosen File, or
 * null on cancel, to the callback once the dialog closes. extensionFilenameFilter supplies a
 * suffix-based filter.
 */
package ixlavik.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.window.AwtWindow
import compose.utils.localWindow
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.FilenameFilter

/**
 * Opens a window for selecting an existing file to read
 */
@Composable
fun NativeReadFilePickerDialog(
	title: String,
	directory: File? = null,
	filenameFilter: FilenameFilter? = null,
	onCompletedSelecting: (File?) -> Unit,
) = NativeFilePickerDialog(
	title = title,
	file = null,
	directory = directory?.absolutePath,
	mode = FileDialog.LOAD,
	filenameFilter = filenameFilter,
	onCompletedSelecting = onCompletedSelecting,
)

/**
 * Opens a window for selecting a file to write/create
 */
@Composable
fun NativeWriteFilePickerDialog(
	title: String,
	suggestedFilename: String? = null,
	filenameFilter: FilenameFilter? = null,
	onCompletedSelecting: (File?) -> Unit,
) = NativeFilePickerDialog(
	title = title,
	file = suggestedFilename,
	directory = null,
	mode = FileDialog.SAVE,
	filenameFilter = filenameFilter,
	onCompletedSelecting = remember(onCompletedSelecting) {
		{ file: File? -> onCompletedSelecting(file) }
	},
)

/**
 * Opens a window for selecting a file to write/create
 */
@Composable
fun NativeWriteFilePickerDialog(
	title: String,
	suggestedFile: File?,
	filenameFilter: FilenameFilter? = null,
	onCompletedSelecting: (File?) -> Unit,
) = NativeFilePickerDialog(
	title = title,
	file = suggestedFile?.name,
	directory = suggestedFile?.parentFile?.absolutePath,
	mode = FileDialog.SAVE,
	filenameFilter = filenameFilter,
	onCompletedSelecting = remember(onCompletedSelecting) {
		{ file: File? -> onCompletedSelecting(file) }
	},
)

/**
 * Opens a window for selecting files from the computer
 */
@Composable
fun NativeFilePickerDialog(
	title: String,
	file: String?,
	directory: String?,
	mode: Int,
	filenameFilter: FilenameFilter? = null,
	onCompletedSelecting: (File?) -> Unit,
) {
	// The composition's window must be a Frame; otherwise this cast throws.
	val currentFrame: Frame = localWindow.current as Frame
	
	// Every input is a key, so a change to any of them yields a new factory lambda.
	val dialog = remember(currentFrame, title, mode, onCompletedSelecting, directory, file, filenameFilter) {
		{
			object : FileDialog(currentFrame, title, mode) {
				// The native dialog blocks in setVisible(true) until the user closes it
				override fun setVisible(visible: Boolean) {
					super.setVisible(visible)
					if (visible) {
						val selectedFile = this.file
						// A null directory makes File(parent, child) behave like File(child), so
						// "a.txt" stays relative.
						onCompletedSelecting(if (selectedFile == null) null else File(this.directory, selectedFile))
					}
				}
			}.also {
				it.directory = directory
				it.file = file
				it.filenameFilter = filenameFilter
				// Single selection keeps this.file naming exactly one file.
				it.isMultipleMode = false
				// Packing first gives the dialog its size, so the next line can center it on the
				// frame.
				it.pack()
				it.setLocationRelativeTo(currentFrame)
			}
		}
	}
	AwtWindow(
		create = dialog,
		dispose = remember { FileDialog::dispose },
	)
}

/**
 * With ignoreCase true and "png", "A.PNG" matches but "png" alone does not, because a dot is
 * required; with no extensions, nothing matches.
 */
fun extensionFilenameFilter(
	ignoreCase: Boolean,
	vararg extensions: String,
): FilenameFilter = FilenameFilter { _, name ->
	name != null && extensions.any { name.endsWith(".$it", ignoreCase = ignoreCase) }
}
