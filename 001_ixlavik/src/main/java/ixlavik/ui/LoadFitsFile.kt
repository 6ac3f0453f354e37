/*
 * Parses fits from a file read as UTF-8 XML text.
 */
package ixlavik.ui

import java.io.File

import ixlavik.IxlavikContext
import ixlavik.formats.FitsImportResult
import ixlavik.formats.loadFitsFromXml

suspend fun loadFitsFile(file: File): FitsImportResult {
    // use closes the reader once parsing returns or throws.
    file.reader(Charsets.UTF_8).use {
        return loadFitsFromXml(IxlavikContext.eveData, it)
    }
}
