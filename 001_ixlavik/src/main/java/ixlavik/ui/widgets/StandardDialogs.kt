/*
 * Declares a contract for showing error, info and confirm dialogs, where titles default to null
 * and confirm takes an onConfirm callback.
 */
package ixlavik.ui.widgets

interface StandardDialogs {

    fun showErrorDialog(message: String, title: String? = null, focusConfirmButton: Boolean = true)
    fun showInfoDialog(message: String, title: String? = null, focusConfirmButton: Boolean = true)
    fun showConfirmDialog(text: String, confirmText: String, title: String? = null, onConfirm: () -> Unit)
}
