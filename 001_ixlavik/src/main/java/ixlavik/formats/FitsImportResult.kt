/*
 * Outcome of a fits import: the stored fits, the command, friendly and hostile effects between
 * them (each empty by default), and the fits that failed to load.
 */
package ixlavik.formats

import ixlavik.storage.StoredFit

class FitsImportResult(
    val totalFitsCount: Int,
    val fits: List<StoredFit>,
    val commandFitEffects: List<ImportedRemoteFitEffect> = emptyList(),
    val friendlyFitEffects: List<ImportedRemoteFitEffect> = emptyList(),
    val hostileFitEffects: List<ImportedRemoteFitEffect> = emptyList(),
    val unsuccessful: List<UnloadedFit>
)
