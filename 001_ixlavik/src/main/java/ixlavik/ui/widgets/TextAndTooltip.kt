/*
 * Pairs a text with optional composable content for its tooltip.
 */
package ixlavik.ui.widgets

import androidx.compose.runtime.Composable

class TextAndTooltip(val text: String, val tooltipContent: (@Composable () -> Unit)? = null)
