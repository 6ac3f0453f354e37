/*
 * Holds a function reference that maps an EveItemType to its name.
 */
package ixlavik.utils

import eve.data.EveItemType

private val itemTypeName: (EveItemType) -> String = EveItemType::name
