package ixlavik.ui

import ixlavik.formats.FitsImportResult

/**
 * Runs the fits reader suspending function inside the coroutine that uses it.
 *
 * @param readFits suspending fits reader.
 * @return the import result produced by [readFits].
 */
internal suspend fun readFitsResult(
    readFits: suspend () -> FitsImportResult,
): FitsImportResult = readFits()
