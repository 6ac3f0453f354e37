package ixlavik.storage

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Levels are keyed by skill type id.
 */
@Serializable
data class StoredSkillSet(val id: Int, val name: String, val levelsBySkillId: Map<Int, Int>)

/**
 * Keeps the user's fits and skill sets in one file. Changes are written on a background thread,
 * replacing the file atomically; [close] writes what is pending.
 */
class FittingRepository private constructor(private val file: File, private var data: Contents) {

    /**
     * Missing keys fall back to these defaults when reading. The default Json omits values equal
     * to their defaults when writing, so an empty repository is written as "{}".
     */
    @Serializable
    private data class Contents(
        val version: Int = 1,
        val nextId: Int = 1,
        val fits: List<StoredFit> = emptyList(),
        val skillSets: List<StoredSkillSet> = emptyList(),
    )

    /**
     * The thread is a daemon, so the JVM doesn't wait for it on exit. Call [close] so a pending
     * write still reaches the file.
     */
    private val writer = Executors.newSingleThreadExecutor { Thread(it, "Fits writer").apply { isDaemon = true } }
    private var writePending = false

    /**
     * Changes replace [data] with a copy instead of mutating it, so a returned list never changes
     * under the caller.
     */
    val fits: List<StoredFit> @Synchronized get() = data.fits
    val skillSets: List<StoredSkillSet> @Synchronized get() = data.skillSets

    @Synchronized
    fun fit(id: Int): StoredFit? = data.fits.firstOrNull { it.id == id }

    /**
     * Stores a copy of [fit] under a new id, and returns it.
     */
    @Synchronized
    fun add(fit: StoredFit): StoredFit {
        // The incoming id is ignored. [Contents.nextId] is stored in the file and only grows, so
        // ids are never reused, even after [delete].
        val added = fit.copy(id = data.nextId)
        update(data.copy(nextId = data.nextId + 1, fits = data.fits + added))
        return added
    }

    @Synchronized
    fun update(fitId: Int, transform: (StoredFit) -> StoredFit) {
        // An unknown id leaves the fits as they are, but a write is still scheduled.
        update(data.copy(fits = data.fits.map { if (it.id == fitId) transform(it) else it }))
    }

    /**
     * Removes the fits, and the remote effects of the remaining fits that come from them.
     */
    @Synchronized
    fun delete(fitIds: Set<Int>) {
        // Remote effects point at other fits by [StoredFit.StoredRemoteFitEffect.sourceFitId].
        // Dropping them keeps those references from pointing at deleted fits.
        fun List<StoredFit.StoredRemoteFitEffect>.clean() = filter { it.sourceFitId !in fitIds }
        update(data.copy(fits = data.fits.filter { it.id !in fitIds }.map {
            it.copy(commandEffects = it.commandEffects.clean(), friendlyEffects = it.friendlyEffects.clean(),
                hostileEffects = it.hostileEffects.clean())
        }))
    }

    /**
     * At most one write is queued. Later changes only update [data], and that queued write picks
     * them up. For example, three quick adds give one write with all three fits.
     */
    private fun update(newData: Contents) {
        data = newData
        // Once closed, changes still apply in memory but no write is scheduled.
        if (!writePending && !writer.isShutdown) {
            writePending = true
            writer.execute(::write)
        }
    }

    private fun write() {
        val text = synchronized(this) {
            // This is cleared under the lock before the snapshot is taken. A change made after
            // this point therefore queues a new write and is not lost.
            writePending = false
            json.encodeToString(Contents.serializer(), data)
        }
        // File I/O runs outside the lock, so readers aren't blocked while the file is written.
        writeAtomically(file, text)
    }

    fun close() {
        // Shutdown still runs the queued write, then waits up to a minute for it to finish.
        writer.shutdown()
        writer.awaitTermination(1, TimeUnit.MINUTES)
    }

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        private fun writeAtomically(file: File, text: String) {
            // The temp file sits in the same directory so the move stays within one file system.
            // ATOMIC_MOVE throws if the move can't be done atomically. The absolute file is used
            // because a relative name has no parent.
            val temp = File(file.absoluteFile.parentFile, file.name + ".tmp")
            temp.writeText(text)
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }

        /**
         * Throws when the file can't be read or parsed. A missing file gives an empty repository,
         * written at once.
         */
        fun create(file: File): FittingRepository {
            // A new file is written and then read back, so both cases go through the same parsing.
            if (!file.exists()) {
                file.absoluteFile.parentFile.mkdirs()
                writeAtomically(file, json.encodeToString(Contents.serializer(), Contents()))
            }
            // ignoreUnknownKeys lets files with extra fields still load.
            return FittingRepository(file, json.decodeFromString(Contents.serializer(), file.readText()))
        }
    }
}
