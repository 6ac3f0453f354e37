/*
 * Three choices for which dialog button gets focus first: none, dismiss or confirm.
 */
package ixlavik.ui.widgets

enum class DialogInitiallyFocusedButton {
    None,
    Dismiss,
    Confirm,
}
