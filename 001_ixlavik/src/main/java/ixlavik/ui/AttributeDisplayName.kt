/*
 * Gives the name an attribute is shown under.
 */
package ixlavik.ui

import eve.data.Attribute

fun displayName(attribute: Attribute<*>): String = attribute.displayName
