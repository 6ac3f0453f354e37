package ixlavik

import eve.data.EveData
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Finds fits whose name, tags, ship name or ship group have a word starting with each word of the
 * query.
 */
class FitSearch(private val eveData: EveData) {
    /**
     * Concurrent map, since queries read it on the Default dispatcher while fits are added and
     * removed.
     */
    private val wordsByHandle = ConcurrentHashMap<FitHandle, List<String>>()

    // The words of the tags are also kept with a leading '#', which a query word starting with '#' matches
    fun add(fitHandle: FitHandle) {
        // Replaces any earlier words for the handle, which is why renames and tag changes just
        // call add.
        val shipType = eveData.shipType(fitHandle.shipTypeId)
        val tagWords = fitHandle.tags.flatMap(::words)
        wordsByHandle[fitHandle] = listOf(fitHandle.name, shipType.name, eveData.groupName(shipType.groupId)).flatMap(::words) +
            tagWords + tagWords.map { "#$it" }
    }

    fun remove(fitHandle: FitHandle) {
        wordsByHandle.remove(fitHandle)
    }

    fun onNameChanged(fitHandle: FitHandle) = add(fitHandle)

    fun onTagsChanged(fitHandle: FitHandle) = add(fitHandle)

    suspend fun query(text: String): List<FitHandle> = withContext(Dispatchers.Default) {
        // "#PvP, arm" gives the words "#pvp" and "arm". Each must be a prefix of some word of the
        // fit.
        val queryWords = queryWordPattern.findAll(text.lowercase()).map { it.value }.toList()
        // An empty query matches nothing rather than every fit.
        if (queryWords.isEmpty())
            return@withContext emptyList()
        // Results are ordered by name, ignoring case.
        wordsByHandle.filter { (_, words) -> queryWords.all { q -> words.any { it.startsWith(q) } } }
            .keys.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
    }

    private fun words(text: String) = text.lowercase().split(nonWordChars).filter { it.isNotEmpty() }

    private val nonWordChars = Regex("[^\\p{L}\\p{N}]+")

    private val queryWordPattern = Regex("#?[\\p{L}\\p{N}]+")
}
