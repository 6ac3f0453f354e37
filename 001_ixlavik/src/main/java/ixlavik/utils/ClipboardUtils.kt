/*
 * Lets a plain string be put on the clipboard as unstyled text.
 */
package ixlavik.utils

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

fun ClipboardManager.setText(text: String) = setText(AnnotatedString(text))
