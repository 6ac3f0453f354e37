/*
 * Holds the application-wide state, which initialize builds once and close tears down. initialize
 * waits for the data, builds the fitting engine and loads the stored fits, showing recovery
 * dialogs when the file cannot be read. It then wraps these in fit and skill-set contexts, indexes
 * every fit in a search, ensures the tournaments directory exists, and only then publishes
 * everything together as one Fields object. Every accessor reads through fields, so using one
 * before initialize or after close throws IllegalStateException. A change listener keeps the fit
 * search and per-fit editor state in step with additions, renames, tag edits and deletions.
 */
package ixlavik

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.Density

import eve.data.ChargeType
import eve.data.EveData
import eve.data.ModuleType
import eve.data.ShipType

import java.awt.EventQueue
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.text.DateFormat

import javax.swing.JOptionPane

import kotlin.system.exitProcess
import kotlin.time.DurationUnit

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.storage.FittingRepository
import ixlavik.tournaments.TournamentContext
import ixlavik.ui.EveAutoSuggest
import ixlavik.ui.fiteditor.FitEditorFitSavedState

object IxlavikContext {
    /**
     * Must be assigned before initialize finishes, because its last step reads
     * settings.defaultSkillSetId.
     */
    lateinit var settings: IxlavikSettings
    /**
     * Compose snapshot state, so composables reading it recompose when it is assigned; it starts
     * as null.
     */
    var eveItemPrices: EveItemPrices? by mutableStateOf(null)

    suspend fun initialize(
        fitsFile: File = File(USER_FILES_DIR, "fits.dat"),
        tournamentsDirectory: File = File(USER_FILES_DIR, "tournaments"),
        eveDataDeferred: Deferred<EveData>,
        isRunningTest: Boolean = false,
        onProgress: (String) -> Unit
    ) {
        // The progress message appears only when there is an actual wait for the data.
        if (!eveDataDeferred.isCompleted) {
            onProgress("Loading EVE data")
        }
        val eveData = eveDataDeferred.await()
        // Runs in the background; initialize carries on without waiting for it.
        GlobalScope.launch(Dispatchers.Default) {
            eveDataInitialization(eveData)
        }
        onProgress("Creating fitting engine")
        val fittingEngine = timeAction("Creating fitting engine", DurationUnit.MILLISECONDS, 0) {
            FittingEngine(
                eveData, fittingEngineSkillSetProvider(BuiltInSkillSets.default),
                fittingRestrictionsEnforcementMode = FittingEngine.FittingRestrictionsEnforcementMode.SET_ITEM_LEGALITY
            )
        }

        onProgress("Loading stored fits")
        val fittingRepository = timeAction("Loading stored fits", DurationUnit.MILLISECONDS, 0) {
            // The file read runs on the IO dispatcher, and the timing includes the dispatcher
            // switch.
            withContext(Dispatchers.IO) {
                loadFittingRepository(fitsFile, isRunningTest)
            }
        }

        // fitsChangeListener is a property initialized with the object, so it already exists by
        // the time initialize can run.
        val fitsContext = FitsContext(fittingRepository, fittingEngine, fitsChangeListener)
        val skillContext = SkillSetsContext(fittingRepository, fittingEngine)

        onProgress("Indexing stored fits")
        val fitSearch = timeAction("Creating fit search", DurationUnit.MILLISECONDS, 0) {
            FitSearch(eveData).apply {
                // Fits that exist at startup are indexed here; later additions reach the search
                // through fitsChangeListener.onFitAdded.
                for (fitHandle in fitsContext.handles)
                    add(fitHandle)
            }
        }

        // If this throws, _fields is still null and the context stays uninitialized.
        if (!tournamentsDirectory.isDirectory && !tournamentsDirectory.mkdirs())
            throw IOException("Unable to create directory $tournamentsDirectory")

        val tournamentContext = TournamentContext(eveData, tournamentsDirectory)

        // Assigned only after every earlier step has succeeded, so accessors never see a partly
        // built context.
        _fields = Fields(
            eveData, fittingEngine, fittingRepository, EveAutoSuggest(eveData), fitSearch,
            fitsContext,
            skillContext,
            tournamentContext
        )

        // handleByIdOrNull can return null for an unknown id, and that null is passed on
        // unchanged.
        val skillSets = skillSets
        val handle = skillSets.handleByIdOrNull(settings.defaultSkillSetId)
        skillSets.setDefaultSkillSet(handle)
    }

    /**
     * In tests, load failures propagate with no backup and no dialog. Otherwise a successful load
     * refreshes the .backup copy, and a failure leads to a dialog whose recovery choices call this
     * again without isRunningTest.
     */
    private fun loadFittingRepository(file: File, isRunningTest: Boolean = false): FittingRepository {
        if (isRunningTest) {
            return FittingRepository.create(file)
        }

        // Any load failure caught here becomes a null repo.
        val repo = runCatchingExceptCancellation {
            FittingRepository.create(file)
        }.getOrNull()

        val backupFile = File(file.parentFile, file.name + ".backup")

        if (repo != null) {
            // Overwrites the backup only after the file has loaded, so the backup always holds the
            // last readable contents.
            Files.copy(
                file.toPath(), backupFile.toPath(),
                StandardCopyOption.REPLACE_EXISTING
            )
            return repo
        }

        // The unreadable file is copied aside before any dialog, because both choices below
        // overwrite or delete the original; a copy of the backup is not, so it keeps the original.
        if (!backupFile.exists() || Files.mismatch(file.toPath(), backupFile.toPath()) != -1L) Files.copy(
            file.toPath(), File(file.parentFile, file.name + ".corrupt").toPath(),
            StandardCopyOption.REPLACE_EXISTING
        )

        // The offered choices depend on whether a backup exists.
        if (backupFile.exists()) {
            val backupTime =
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(backupFile.lastModified())

            val options = arrayOf("Load fits from backup", "Start from scratch")
            val msg = """
                    The fits data file seems to be corrupt, but luckily you have a backup from $backupTime.
                    Would you like to load the backup or start anew?
                       
                    (The corrupt file has been preserved; please send it to analysis@support.example for analysis)
                """.trimIndent()

            // Returns the index of the chosen option, or -1 if the dialog is closed, which falls
            // through to else and exits with status 1.
            when (JOptionPane.showOptionDialog(
                null, msg, "Corrupt Fits File", JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE, null, options, options[0]
            )) {
                0 -> {
                    // Load from backup
                    Files.copy(backupFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
                    // Restores the backup and reloads it. If the backup is unreadable too, the
                    // recursive call finds the file identical to the backup (mismatch returns -1),
                    // so the earlier .corrupt copy is not overwritten.
                    return loadFittingRepository(file)
                }
                1 -> {
                    // OK, Start from scratch
                    file.delete()
                    // Reloads after deleting the unreadable file.
                    return loadFittingRepository(file)
                }
                else -> exitProcess(1)
            }
        } else {
            // The option order differs from the other dialog: here index 0 means start from
            // scratch.
            val options = arrayOf("Start from scratch", "Quit Ixlavik")
            val response = JOptionPane.showOptionDialog(
                null,
                "The fits data file seems to be corrupt and there is no backup file.\n" +
                        "We'll have to start from scratch.   ",
                "Corrupt Fits File",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null,
                options,
                options[0]
            )

            // Any other response, including closing the dialog, ends the process.
            if (response == 0) {
                file.delete()
                return loadFittingRepository(file)
            }

            exitProcess(1)
        }
    }


    /**
     * Warms up the fitting code using a temporary fit.
     *
     * Must be done on the main thread because `ImageComposeScene` can't be used concurrently with another composition
     */
    suspend fun warmup(density: Density) {
        // Throws IllegalStateException with this message when called off the event dispatch
        // thread.
        check(EventQueue.isDispatchThread()) {
            "Warmup must be done on the main thread because ImageComposeScene can't be used concurrently with another composition"
        }
        timeAction("Warmup", DurationUnit.MILLISECONDS, 0) {
            // Looks up types by name in eveData, which requires initialize to have completed.
            val caracal = eveData.shipType("Caracal")
            val neut = eveData.moduleType("Small Energy Neutralizer I")
            val smallCapacitorBooster = eveData.moduleType("Small Capacitor Booster I")
            val capBoosterCharge = eveData.chargeType("Cap Booster 100")
            val damageControl = eveData.moduleType("Damage Control I")

            // The fit exists only for the duration of this block.
            fits.withTemporaryFit(caracal) {
                warmupTemporaryFit(density, caracal, neut, smallCapacitorBooster, damageControl, capBoosterCharge)
            }
        }
    }

    /**
     * Bundles everything initialize builds, so it is published and cleared through one reference.
     */
    private class Fields(
        val eveData: EveData,
        val fittingEngine: FittingEngine,
        val fittingRepository: FittingRepository,
        val autoSuggest: EveAutoSuggest,
        val fitSearch: FitSearch,
        val fitsContext: FitsContext,
        val skillContext: SkillSetsContext,
        val tournamentContext: TournamentContext
    ) {
        /**
         * Editor state for each fit is created lazily by fitEditorSavedFitStateFor and removed
         * when the fit is deleted.
         */
        val fitEditorSavedFitStateByFitHandle = mutableMapOf<FitHandle, FitEditorFitSavedState>()
    }

    private var _fields: Fields? = null
    /**
     * Throws if read before initialize or after close.
     */
    private val fields get() = _fields ?: throw IllegalStateException("IxlavikContext has not been initialized")

    val eveData: EveData get() = fields.eveData
    private val fittingEngine: FittingEngine
        get() = fields.fittingEngine
    private val fittingRepository get() = fields.fittingRepository
    val fits get() = fields.fitsContext
    val skillSets get() = fields.skillContext
    val tournaments get() = fields.tournamentContext
    val autoSuggest get() = fields.autoSuggest
    private val fitSearch get() = fields.fitSearch
    private val fitEditorSavedFitStateByFitHandle get() = fields.fitEditorSavedFitStateByFitHandle

    /**
     * Acts only once: it closes the repository, then clears fields so later accessors throw. A
     * second call does nothing.
     */
    fun close() {
        if (_fields != null) {
            fittingRepository.close()
            _fields = null
        }
    }

    suspend fun queryFits(text: String): List<FitHandle> {
        // Reading this state means a caller that tracks snapshot reads is invalidated when the fit
        // list changes, even though the search result itself comes from fitSearch.
        fits.handlesKey // Just to access the state property
        return fitSearch.query(text)
    }

    private val fitsChangeListener = object : FitsContext.ChangeListener {
        override fun onFitAdded(fitHandle: FitHandle) {
            IxlavikContext.fitSearch.add(fitHandle)
        }

        override fun onFitNameChanged(fitHandle: FitHandle) {
            IxlavikContext.fitSearch.onNameChanged(fitHandle)
        }

        override fun onFitTagsChanged(fitHandle: FitHandle) {
            IxlavikContext.fitSearch.onTagsChanged(fitHandle)
        }

        // Deleted fits leave both the search and the editor-state map. Fits affected by the
        // deletion are told they were edited externally.
        override fun onFitsDeleted(deletedFitHandles: Collection<FitHandle>, affectedFits: Collection<Fit>) {
            for (fitHandle in deletedFitHandles) {
                IxlavikContext.fitSearch.remove(fitHandle)
                IxlavikContext.fitEditorSavedFitStateByFitHandle.remove(fitHandle)
            }
            for (fit in affectedFits) {
                // The safe call skips affected fits that have no editor state yet.
                IxlavikContext.fitEditorSavedFitStateByFitHandle[IxlavikContext.fits.handleOf(fit)]?.onFitEditedExternally()
            }
        }
    }

    fun fitEditorSavedFitStateFor(fit: Fit): FitEditorFitSavedState {
        // getOrPut runs under a lock on the map, so repeated calls for the same fit return the
        // same instance until that fit is deleted.
        return synchronized(fitEditorSavedFitStateByFitHandle) {
            fitEditorSavedFitStateByFitHandle.getOrPut(fits.handleOf(fit)) { FitEditorFitSavedState() }
        }
    }
}
