/*
 * The effect one stored fit has on another, with its amount and enabled flag.
 */
package ixlavik.formats

import ixlavik.storage.StoredFit

class ImportedRemoteFitEffect(
    val affectingFit: StoredFit,
    val affectedFit: StoredFit,
    val amount: Int,
    val enabled: Boolean
)
