/*
 * Pairs a display text with a description of that text.
 */
package ixlavik.ui.fiteditor

class ValueWithDescription(val text: String, val description: String)
