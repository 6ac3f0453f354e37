/*
 * Holds the user's settings in memory and writes them to a JSON file in the background. Each
 * setting is a delegated property or a Compose MutableState over one field of a StoredSettings
 * tree, guarded by one read-write lock. Every setter signals a conflated channel, and one
 * coroutine drains it and rewrites the whole file, so bursts of changes become few writes. load()
 * builds an instance from the file or from defaults, and close() stops the writer and makes later
 * property access throw.
 */
package ixlavik

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import java.io.File
import java.io.IOException
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KMutableProperty0
import kotlin.reflect.KProperty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.SerializationException
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import ixlavik.formats.EftExportOptions
import ixlavik.tournaments.TournamentDescriptor
import ixlavik.tournaments.tournamentDescriptorById
import ixlavik.utils.onSet

class IxlavikSettings private constructor(
	private val storedSettings: StoredSettings,
	private val file: File?,
) {

	/**
	 * Volatile so a close() on one thread is seen by checkNotClosed on any other thread.
	 */
	@Volatile
	private var closed = false

	/**
	 * CONFLATED keeps at most one pending signal, so many setter calls before the writer wakes add
	 * up to a single store.
	 */
	private val writeTriggerChannel by lazy { Channel<Unit>(Channel.CONFLATED) }

	/**
	 * Guards every read and write of the storedSettings tree, including the encode in store(), so
	 * encoding never sees a half-applied change.
	 */
	private val lock = ReentrantReadWriteLock()

	init {
		// Writes the settings to the file whenever a change is signalled, coalescing bursts of changes
		CoroutineScope(Dispatchers.IO.limitedParallelism(1)).launch {
			// The first write can happen no sooner than one second after construction.
			delay(1000)
			for (data in writeTriggerChannel) {
				// Changes made during this pause are included, because store() encodes the current
				// tree. For example, three setters within 50 ms wake the loop once; any that land
				// after the loop has taken the signal refill the slot, so the burst costs at most
				// two writes.
				delay(100)
				store()
			}
		}
	}

	/**
	 * These properties run after the init block, but the writer only reads the tree once a signal
	 * arrives, and only setters send one.
	 */
	val mainWindow = FitWindowSettings(storedSettings.mainWindow)
	val secondaryFitWindows = SecondaryFitWindowsSettings(storedSettings.secondaryFitWindows)
	val marketTreeWindow = WindowSettingsWithOpenState(storedSettings.marketTreeWindow)
	val graphs = GraphSettings(storedSettings.graphs)
	val tournamentWindow = TournamentWindowSettings(storedSettings.tournamentWindow)

	/**
	 * Plain delegated vars are read and written under the lock but are not observed by Compose;
	 * the mutableStateOfStoredSetting ones below also update snapshot state.
	 */
	var defaultSkillSetId by storedSetting(storedSettings::defaultSkillSetId)
	var cargoPackingDialogBattleDuration by storedSetting(storedSettings::cargoPackingDialogBattleDuration)

	var activeTournamentId by mutableStateOfStoredSetting(storedSettings::activeTournamentId)
	/**
	 * Kept as the MutableState itself rather than delegated, so callers can pass the state object
	 * around.
	 */
	val doNotAskAboutNonCurrentButActiveTournament = mutableStateOfStoredSetting(storedSettings::doNotAskAboutNonCurrentButActiveTournament)

	var colorThemeStyle by mutableStateOfStoredSetting(storedSettings::colorThemeStyle)

	var uiScaleFactorPct by mutableStateOfStoredSetting(storedSettings::uiScaleFactorPct)

	var fitExportOptionsDialogValues by mutableStateOfStoredSetting(storedSettings::fitExportOptionsDialogValues)

	var regularFitExportOptions by mutableStateOfStoredSetting(storedSettings::regularFitExportOptions)

	var compositionExportOptions by mutableStateOfStoredSetting(storedSettings::compositionExportOptions)

	var compositionExportTemplates by mutableStateOfStoredSetting(storedSettings::compositionExportTemplates)

	var pinnedFitSearches by mutableStateOfStoredSetting(storedSettings::pinnedFitSearches)

	val fitOptimizer = FitOptimizerSettings(storedSettings.fitOptimizer)
	val prices = EveItemPricesSettings(storedSettings.prices)
	val ixlavikReleases = IxlavikReleasesSettings(storedSettings.ixlavikReleases)
	val analytics = AnalyticsSettings(storedSettings.analytics)

	private fun store() {
		// Only the encode holds the read lock; the disk write happens outside it so setters are
		// not blocked by I/O.
		val data = lock.read { Encoder.encodeToString<StoredSettings>(storedSettings) }

		try {
			// The file is null for test instances and after a failed read, which never persist.
			file?.writeText(data)
		} catch (e: IOException) {
			System.err.println("Error writing settings")
			e.printStackTrace()
		}
	}

	@Stable
	open inner class WindowSettings(
		storedWindowSettings: StoredWindowSettings,
	) {
		private var bounds by storedSetting(storedWindowSettings::bounds)

		val position: WindowPosition? get() = bounds?.position
		val size: DpSize? get() = bounds?.size

		fun setBounds(windowState: WindowState) {
			// An unplaced window returns here, so it does not overwrite the saved bounds.
			if (!windowState.position.isSpecified) return
			// With a density of 1, roundToPx just rounds each dp value to a whole number, e.g.
			// 100.6.dp becomes 101.
			val density = Density(1f)
			bounds = with(density) {
				StoredWindowBounds(
					windowState.position.x.roundToPx(),
					windowState.position.y.roundToPx(),
					windowState.size.width.roundToPx(),
					windowState.size.height.roundToPx(),
				)
			}
		}
	}

	@Stable
	inner class WindowSettingsWithOpenState(
		storedWindowSettings: StoredWindowSettingsWithOpenState,
	) : WindowSettings(storedWindowSettings) {
		var open by storedSetting(storedWindowSettings::open)
	}

	@Stable
	inner class TournamentWindowSettings(
		storedWindowSettings: StoredTournamentWindowSettings,
	) : WindowSettings(storedWindowSettings) {
		private var tournamentId by storedSetting(storedWindowSettings::tournamentId)
		/**
		 * Only the id is stored; an id missing from tournamentDescriptorById yields null.
		 */
		var tournamentDescriptor: TournamentDescriptor?
			get() = tournamentId?.let { tournamentDescriptorById[it] }
			set(value) {
				tournamentId = value?.id
			}
	}

	@Stable
	inner class GraphSettings(
		private val graphSettings: StoredGraphSettings,
	) : WindowSettings(graphSettings) {

		@Stable
		inner class DamageGraphSettings {
			val showVolley = mutableStateOfStoredSetting(graphSettings.damage::showVolley)
			val includeDrones = mutableStateOfStoredSetting(graphSettings.damage::includeDrones)
			val includeWreckingShots = mutableStateOfStoredSetting(graphSettings.damage::includeWreckingShots)
			val ammoSelection = mutableStateOfStoredSetting(graphSettings.damage::ammoSelection)
			val virtuaTargetSignatureRadius = mutableStateOfStoredSetting(graphSettings.damage::virtuaTargetSignatureRadius)
			val virtualTargetMaxVelocity = mutableStateOfStoredSetting(graphSettings.damage::virtualTargetMaxVelocity)
		}

		inner class NeutralizationGraphSettings {
			val includeDrones = mutableStateOfStoredSetting(graphSettings.neutralization::includeDrones)
			var includeNosferatus = mutableStateOfStoredSetting(graphSettings.neutralization::includeNosferatus)
		}

		inner class EcmGraphSettings {
			val includeDrones = mutableStateOfStoredSetting(graphSettings.ecm::includeDrones)
			val showChanceToJam = mutableStateOfStoredSetting(graphSettings.ecm::showChanceToJam)
			val virtualTargetSensorType = mutableStateOfStoredSetting(graphSettings.ecm::virtualTargetSensorType)
			val virtualTargetSensorStrength = mutableStateOfStoredSetting(graphSettings.ecm::virtualTargetSensorStrength)
		}

		inner class GenericEffectGraphSettings {
			val effectStrength = mutableStateOfStoredSetting(graphSettings.genericEffect::effectStrength)
			val optimalRange = mutableStateOfStoredSetting(graphSettings.genericEffect::optimalRange)
			val falloffRange = mutableStateOfStoredSetting(graphSettings.genericEffect::falloffRange)
		}

		val damage = DamageGraphSettings()
		val includeRepairBots = mutableStateOfStoredSetting(graphSettings.remoteRepairs::includeRepairBots)
		val neutralization = NeutralizationGraphSettings()
		val ecm = EcmGraphSettings()
		val includeWebDrones = mutableStateOfStoredSetting(graphSettings.webification::includeWebDrones)
		val includeTargetingRangeDampeningDrones = mutableStateOfStoredSetting(graphSettings.targetRangeDampening::includeTargetingRangeDampeningDrones)
		val includeScanResolutionDampeningDrones = mutableStateOfStoredSetting(graphSettings.scanResDampening::includeScanResolutionDampeningDrones)
		val includeTurretRangeDisruptingDrones = mutableStateOfStoredSetting(graphSettings.turretRangeDisruption::includeTurretRangeDisruptingDrones)
		val includeTargetPaintingDrones = mutableStateOfStoredSetting(graphSettings.targetPainting::includeTargetPaintingDrones)
		val virtualFitScanResolution = mutableStateOfStoredSetting(graphSettings.lockTime::virtualFitScanResolution)
		val genericEffect = GenericEffectGraphSettings()
	}

	inner class FitWindowSettings(
		storedWindowSettings: StoredFitWindowSettings,
	) : WindowSettings(storedWindowSettings) {
		private var fitId by storedSetting(storedWindowSettings::fitId)
		/**
		 * Only fitId is persisted; the handle is looked up again through
		 * IxlavikContext.fits.handleById on every read.
		 */
		var fitHandle: FitHandle?
			get() = fitId?.let { IxlavikContext.fits.handleById(it) }
			set(value) {
				fitId = value?.fitId
			}

		/**
		 * Throws IllegalStateException through error() when no fit id is stored or the lookup
		 * returns null.
		 */
		fun requireFitHandle(): FitHandle = fitHandle ?: error("Fit handle must be non-null")
	}

	inner class SecondaryFitWindowsSettings(
		private val storedSettings: MutableList<StoredFitWindowSettings>,
	) : AbstractList<FitWindowSettings>() {
		/**
		 * Index i of this list wraps storedSettings[i]; both lists only ever grow, together, so
		 * the indices stay aligned.
		 */
		private val windowsSettings = storedSettings.mapTo(mutableListOf(), ::FitWindowSettings)

		override val size: Int
			get() = lock.read {
				windowsSettings.size
			}

		override fun get(index: Int): FitWindowSettings {
			return lock.read {
				windowsSettings[index]
			}
		}

		/**
		 * Reuses the first slot whose handle is null, which keeps that slot's saved bounds. Only
		 * when none is free does it append a new entry to both lists under the write lock. Either
		 * way, a store is signalled afterwards.
		 */
		fun onWindowAdded(fitHandle: FitHandle): FitWindowSettings {
			return lock.read {
				windowsSettings.firstOrNull { it.fitHandle == null }?.apply {
					this.fitHandle = fitHandle
				}
			} ?: lock.write {
				val storedWindowSettings = StoredFitWindowSettings(fitId = fitHandle.fitId)
				storedSettings.add(storedWindowSettings)

				val result = FitWindowSettings(storedWindowSettings)
				windowsSettings.add(result)

				result
			}.also {
				writeTriggerChannel.trySend(Unit)
			}
		}

		fun onWindowRemoved(windowSettings: FitWindowSettings) {
			// Clearing the handle keeps the slot and its bounds, so the next onWindowAdded can
			// reuse them.
			windowSettings.fitHandle = null
		}
	}

	inner class IxlavikReleasesSettings(
		private val storedSettings: StoredIxlavikReleasesSettings,
	) {
		var notifyOnNewRelease by mutableStateOfStoredSetting(storedSettings::notifyOnNewRelease)

		var upgradeLane by mutableStateOfStoredSetting(storedSettings::upgradeLane)

		private var latestReleaseVersionCode by storedSetting(storedSettings::latestReleaseVersionCode)
		var latestSkippedVersionCode by mutableStateOfStoredSetting(storedSettings::latestSkippedVersionCode)

		fun latestUpgradeableReleaseTypeAndVersionCode(): Pair<ReleaseType, Int>? {
			// Entries are walked in declaration order and kept while they compare at or below
			// upgradeLane. Among those with a recorded version code, the highest code wins. For
			// example, with entries A, B, C, lane B and codes A=10, B=12, C=15, only A and B are
			// considered and the result is (B, 12). The result is null when none is recorded.
			return ReleaseType.entries
				.takeWhile { it <= upgradeLane }
				.mapNotNull { releaseType ->
					latestReleaseVersionCode[releaseType.id]?.let { releaseType to it }
				}
				.maxByOrNull { it.second }
		}

		fun latestUpgradeableReleaseType() = latestUpgradeableReleaseTypeAndVersionCode()?.first

		fun updateReleaseVersionCodes(releases: IxlavikReleases) {
			// Replaces the whole map, so a type absent from releases loses its recorded code. Keys
			// are releaseType.id, not the enum itself.
			latestReleaseVersionCode = ReleaseType.entries
				.mapNotNull { releaseType -> releases[releaseType]?.let { releaseType.id to it.versionCode } }
				.toMap()
		}

		fun resetLatestSkippedVersionCode() {
			latestSkippedVersionCode = 0
		}
	}

	inner class FitOptimizerSettings(
		private val storedSettings: StoredFitOptimizerSettings,
	) {
		var concurrentExecutions by mutableStateOfStoredSetting(storedSettings::concurrentExecutions)
		var coolingRate by mutableStateOfStoredSetting(storedSettings::coolingRate)
		var iterationsPerTemperature by mutableStateOfStoredSetting(storedSettings::iterationsPerTemperature)
		var priceLimit by mutableStateOfStoredSetting(storedSettings::priceLimit)
		var priceLimitEnabled by mutableStateOfStoredSetting(storedSettings::priceLimitEnabled)
	}

	inner class EveItemPricesSettings(
		private val storedSettings: StoredEveItemPricesSettings,
	) {
		val showInFitEditorState = mutableStateOfStoredSetting(storedSettings::showInFitEditor)
		/**
		 * The State object and the delegated var share one MutableState, so writes through either
		 * are seen by both.
		 */
		var showInFitEditor by showInFitEditorState
		val showInFitEditorSuggestedItemsState = mutableStateOfStoredSetting(storedSettings::showInFitEditorSuggestedItems)
		var showInFitEditorSuggestedItems by showInFitEditorSuggestedItemsState
		val colorizeState = mutableStateOfStoredSetting(storedSettings::colorize)
		var colorize by colorizeState
	}

	inner class AnalyticsSettings(
		private val storedSettings: StoredAnalyticsSettings,
	) {
		val clientId get() = storedSettings.clientId

		/**
		 * Persisting is launched on the IO dispatcher from the onSet callback, so the setter does
		 * not wait for it.
		 */
		var consent by mutableStateOfStoredSetting(storedSettings::consent).onSet { consent ->
			GlobalScope.launch(Dispatchers.IO) {
				persistConsent(consent)
			}
		}
	}

	private fun checkNotClosed() {
		// Throws IllegalStateException on any delegated get or set after close().
		check(!closed) {
			"This Settings instance is closed"
		}
	}

	fun close() {
		// Closing the channel ends the writer loop once any signal still pending has been stored.
		closed = true
		writeTriggerChannel.close()
	}

	/**
	 * Every delegated setting goes through here: reads take the read lock, writes take the write
	 * lock and then signal the writer.
	 */
	private fun <T> storedSetting(target: KMutableProperty0<T>) = object : ReadWriteProperty<Any?, T> {
		override fun getValue(thisRef: Any?, property: KProperty<*>): T {
			checkNotClosed()

			lock.read {
				return target.get()
			}
		}

		override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
			checkNotClosed()

			lock.write {
				target.set(value)
			}

			writeTriggerChannel.trySend(Unit) // This should never return false as long as writeTriggerChannel is not closed
		}
	}

	fun <T> mutableStateOfStoredSetting(target: KMutableProperty0<T>): MutableState<T> = object : MutableState<T> {
		private var setting by storedSetting(target)
		// Lazy, so the stored value is read the first time the state is used rather than at
		// construction.
		private val mutableState by lazy { mutableStateOf(setting) }

		override var value
			get() = mutableState.value
			set(value) {
				// Compose state is updated first, then the stored field, which also schedules a
				// file write.
				mutableState.value = value
				setting = value
			}

		override fun component1() = mutableState.component1()

		// The setter lambda routes through value, so destructured writes are persisted too.
		override fun component2(): (T) -> Unit = { value = it }
	}

	companion object {
		private val Encoder = Json {
			// encodeDefaults writes every field, so the file always lists every setting;
			// ignoreUnknownKeys lets fields that StoredSettings does not declare be skipped on
			// read.
			encodeDefaults = true
			ignoreUnknownKeys = true
			// Lenient parsing and trailing commas let a hand-edited file still load.
			isLenient = true
			prettyPrint = true
			prettyPrintIndent = "\t"
			allowTrailingComma = true
		}

		fun load(): IxlavikSettings {
			val file = File(USER_FILES_DIR, "settings.json")

			// A missing file gives defaults but keeps the file, so the first change creates it.
			if (!file.exists()) {
				return IxlavikSettings(
					StoredSettings(),
					file,
				)
			}

			return try {
				val data = file.readText()
				val storedSettings = Encoder.decodeFromString<StoredSettings>(data)
				IxlavikSettings(
					storedSettings,
					file,
				)
			} catch (exception: SerializationException) {
				// A malformed file is replaced by the defaults on the first store
				exception.printStackTrace()
				IxlavikSettings(
					StoredSettings(),
					file,
				)
			} catch (exception: IOException) {
				// A file that can't be read now is left for the next start
				exception.printStackTrace()
				IxlavikSettings(
					StoredSettings(),
					null,
				)
			}
		}

		/**
		 * A null file means nothing is ever written; the explicit values pin settings that tests
		 * depend on.
		 */
		fun forTest() = IxlavikSettings(
			StoredSettings(
				defaultSkillSetId = BuiltInSkillSets.allLevel5.skillSetId,
				activeTournamentId = null,
				fitExportOptionsDialogValues = FitExportOptionSettings(EftExportOptions.IncludeAll),
				regularFitExportOptions = FitExportOptionSettings(EftExportOptions.IncludeAll),
			),
			null,
		)
	}
}
