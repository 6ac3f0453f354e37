/*
 * Keeps a handle for every stored fit, and an engine fit only for those that have been requested.
 * The maps from ids to handles and between handles and engine fits are read and written under the
 * context's lock. Engine fits are built from their stored form on first request, and a
 * modification listener writes every engine change back to the repository. Adding, renaming,
 * tagging and deleting update the repository first, then the Compose state and the change
 * listener.
 */
package ixlavik

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import eve.data.BoosterType
import eve.data.ChargeType
import eve.data.DroneType
import eve.data.EnvironmentType
import eve.data.ImplantType
import eve.data.ModuleOrDroneType
import eve.data.ModuleSlotType
import eve.data.ModuleType
import eve.data.ShipType
import eve.data.SubsystemType
import eve.data.TacticalModeType
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.Module
import ixlavik.formats.FitsImportResult
import ixlavik.formats.ImportedRemoteFitEffect
import ixlavik.storage.FittingRepository
import ixlavik.storage.SpoolupCyclesExtraAttribute
import ixlavik.storage.StoredFit
import ixlavik.storage.StoredFit.StoredDroneGroup
import ixlavik.storage.StoredFit.StoredModule
import ixlavik.storage.StoredFit.StoredMutation
import ixlavik.storage.StoredFit.StoredRemoteFitEffect
import ixlavik.ui.fiteditor.defaultInitialSubsystemsOrNull
import java.util.IdentityHashMap
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * The user's fits: their handles, and their engine fits, loaded on demand. Every change the engine
 * makes to a loaded fit is written back to the repository.
 */
class FitsContext(
    private val repository: FittingRepository,
    internal val fittingEngine: FittingEngine,
    private val changeListener: ChangeListener,
) {
    /**
     * onFitsDeleted also receives the loaded fits that had remote effects from a deleted fit.
     */
    interface ChangeListener {
        fun onFitAdded(fitHandle: FitHandle)
        fun onFitNameChanged(fitHandle: FitHandle)
        fun onFitTagsChanged(fitHandle: FitHandle)
        fun onFitsDeleted(deletedFitHandles: Collection<FitHandle>, affectedFits: Collection<Fit>)
    }

    private val eveData = fittingEngine.eveData
    /**
     * One handle per stored fit, built at construction; handles keeps them as a list in order of
     * addition.
     */
    private val handlesById = repository.fits.associateTo(mutableMapOf()) { it.id to FitHandle(it) }
    /**
     * Together with handleByFit this is kept in step, so a loaded fit and its handle can be found
     * from either side; fits never loaded have no entry.
     */
    private val fitByHandle = mutableMapOf<FitHandle, Fit>()
    private val handleByFit = mutableMapOf<Fit, FitHandle>()

    /**
     * Reassigned with a new list rather than mutated, so observers see each change.
     */
    var handles: List<FitHandle> by mutableStateOf(handlesById.values.toList())
        private set

    /**
     * Changes whenever a fit is added, deleted, renamed or re-tagged.
     */
    var handlesKey: Any by mutableStateOf(Any())
        private set

    init {
        fittingEngine.addModificationListener { changedFits ->
            for (fit in changedFits) {
                // Fits without a handle, such as temporary fits, are skipped and never stored.
                val handle = synchronized(this) { handleByFit[fit] } ?: continue
                // The update receives the current stored fit, and toStoredFit keeps its id, name
                // and tags while replacing the contents.
                repository.update(handle.fitId) { fit.toStoredFit(it) }
                // The ship type can change in the engine, so the handle follows it for lists and
                // search.
                handle.shipTypeId = fit.ship.type.itemId
            }
        }
    }

    fun handleById(fitId: Int): FitHandle? = synchronized(this) { handlesById[fitId] }

    /**
     * Throws for any fit not loaded through this context, including temporary fits.
     */
    fun handleOf(fit: Fit): FitHandle = synchronized(this) { handleByFit[fit] } ?: throw IllegalArgumentException("$fit is not a stored fit")

    fun storedFitOf(handle: FitHandle): StoredFit = repository.fit(handle.fitId) ?: throw IllegalArgumentException("$handle was deleted")

    /**
     * The engine's fit for the handle, loading it (and the fits affecting it) when needed.
     */
    suspend fun engineFitOf(handle: FitHandle): Fit {
        // Fast path that avoids entering the engine when the fit is already loaded.
        synchronized(this) { fitByHandle[handle] }?.let { return it }
        // Looked up again inside modify in case the fit was loaded after the first check; only if
        // still missing is it built.
        return fittingEngine.modify { synchronized(this@FitsContext) { fitByHandle[handle] } ?: load(handle) }
    }

    fun add(name: String, shipType: ShipType): FitHandle = addStored(StoredFit(name = name, shipTypeId = shipType.itemId))

    fun duplicate(handle: FitHandle): FitHandle = addStored(storedFitOf(handle).copy(name = "${handle.name} copy"))

    fun rename(handle: FitHandle, name: String) {
        // Repository first, then the observable handle name, then the change token and the
        // listener.
        repository.update(handle.fitId) { it.copy(name = name) }
        handle.name = name
        handlesKey = Any()
        changeListener.onFitNameChanged(handle)
    }

    fun setTags(handle: FitHandle, tags: List<String>) {
        repository.update(handle.fitId) { it.copy(tags = tags) }
        handle.tags = tags
        handlesKey = Any()
        changeListener.onFitTagsChanged(handle)
    }

    suspend fun delete(deleted: Collection<FitHandle>) {
        val deletedIds = deleted.mapTo(mutableSetOf()) { it.fitId }
        // Stored fits go first, so a deleted fit is no longer in the repository by the time its
        // engine fit is removed.
        repository.delete(deletedIds)
        val deletedFits = synchronized(this) {
            deleted.forEach { handlesById.remove(it.fitId) }
            // Handles whose fits were never loaded yield nothing here and need no engine change.
            deleted.mapNotNull { handle -> fitByHandle.remove(handle)?.also { handleByFit.remove(it) } }
        }
        // Computed before the removal, while the incoming effects still name the deleted fits as
        // sources.
        val affectedFits = fittingEngine.fits.filter { fit ->
            fit !in deletedFits && fit.remoteEffects.incoming.any { it.source in deletedFits }
        }
        // Skips entering the engine when none of the deleted fits was loaded.
        if (deletedFits.isNotEmpty())
            fittingEngine.modify { deletedFits.forEach(::removeFit) }
        // FitHandle does not override equals, so this removes by identity.
        handles = handles - deleted.toSet()
        handlesKey = Any()
        changeListener.onFitsDeleted(deleted, affectedFits)
    }

    /**
     * Adds the chosen fits, and the remote effects among them.
     */
    fun addImportedFits(importResult: FitsImportResult, fits: Collection<StoredFit>) {
        // An identity map, because StoredFit is a data class and two imported fits with equal
        // contents would share one key in an ordinary map.
        val added = IdentityHashMap<StoredFit, StoredFit>()
        for (fit in fits)
            // Stored without remote effects first, since the effects must name the new ids of
            // other fits, which exist only once all are added.
            added[fit] = repository.add(fit.copy(commandEffects = emptyList(), friendlyEffects = emptyList(), hostileEffects = emptyList()))

        // Keeps the effects aimed at the target and turns each into stored entries pointing at the
        // source's new id; effects from fits not chosen for import are dropped.
        fun List<ImportedRemoteFitEffect>.on(target: StoredFit) = filter { added[it.affectedFit] === target }
            .flatMap { effect ->
                val source = added[effect.affectingFit] ?: return@flatMap emptyList()
                // An effect with amount 3 becomes three identical entries.
                List(effect.amount) { StoredRemoteFitEffect(source.id, effect.enabled) }
            }
        for (fit in added.values) {
            repository.update(fit.id) {
                it.copy(
                    commandEffects = importResult.commandFitEffects.on(fit),
                    friendlyEffects = importResult.friendlyFitEffects.on(fit),
                    hostileEffects = importResult.hostileFitEffects.on(fit),
                )
            }
        }
        // Handles are created in the order of fits, only after every effect has been written.
        fits.forEach { addHandle(added.getValue(it)) }
    }

    /**
     * Runs [block] with a fit that is not stored, and removes the fit afterwards.
     */
    suspend fun <T> withTemporaryFit(shipType: ShipType, block: suspend Fit.() -> T): T {
        // The temporary fit is not registered in the maps, so the modification listener never
        // stores it.
        val fit = fittingEngine.modify { newFit(shipType, subsystems = shipType.defaultInitialSubsystemsOrNull()) }
        try {
            return fit.block()
        } finally {
            // NonCancellable lets the removal run even when the caller was cancelled, since a
            // suspending call in a cancelled coroutine would otherwise throw before removing the
            // fit.
            withContext(NonCancellable) {
                fittingEngine.modify { removeFit(fit) }
            }
        }
    }

    private fun addStored(storedFit: StoredFit) = addHandle(repository.add(storedFit))

    private fun addHandle(storedFit: StoredFit): FitHandle {
        val handle = FitHandle(storedFit)
        synchronized(this) { handlesById[handle.fitId] = handle }
        handles = handles + handle
        handlesKey = Any()
        changeListener.onFitAdded(handle)
        return handle
    }

    /**
     * Null when the id is unknown or of another kind; callers skip such items, so stored items
     * whose types are gone are dropped on load.
     */
    private inline fun <reified T> itemType(id: Int) = eveData.itemTypeOrNull(id) as? T

    /**
     * Turns the stored attribute ids of the rolls back into attribute objects.
     */
    private fun StoredMutation.attributeValues() = rolls.associate { (id, value) -> eveData.attributes[id] to value }

    private fun ModuleType.withMutation(m: StoredMutation?) =
        if (m == null) this else mutated(eveData, eveData.mutaplasmid(m.mutaplasmidId), m.mutatedTypeName, m.attributeValues())

    private fun DroneType.withMutation(m: StoredMutation?) =
        if (m == null) this else mutated(eveData, eveData.mutaplasmid(m.mutaplasmidId), m.mutatedTypeName, m.attributeValues())

    /**
     * The reverse of withMutation: null for an unmutated type, otherwise the mutaplasmid id, the
     * mutated name and the rolls by attribute id.
     */
    private fun ModuleOrDroneType.storedMutation() = mutation?.let { mutation ->
        StoredMutation(mutation.mutaplasmid.id, name, mutation.attributeValues.map { (attribute, value) -> attribute.id to value })
    }

    /**
     * A mutated type is stored under its base type's id, which load then mutates again with the
     * stored rolls.
     */
    private fun typeIdOf(type: ModuleOrDroneType) = type.mutation?.baseType?.itemId ?: type.itemId

    /**
     * Builds the engine fit of [handle]; fits that affect it are loaded first (a fit is registered
     * before its remote effects, so cycles end).
     */
    private fun FittingEngine.ModificationScope.load(handle: FitHandle): Fit {
        val stored = storedFitOf(handle)
        val shipType = eveData.shipType(stored.shipTypeId)
        // Registering the fit before reading its remote effects means that when two fits affect
        // each other, loading the second finds this one already present and does not recurse back.
        val fit = newFit(shipType, subsystems = shipType.defaultInitialSubsystemsOrNull())
        synchronized(this@FitsContext) {
            fitByHandle[handle] = fit
            handleByFit[fit] = handle
        }
        stored.subsystemTypeIds.mapNotNull { itemType<SubsystemType>(it) }.forEach { setSubsystem(fit, it) }
        setTacticalMode(fit, stored.tacticalModeTypeId?.let { itemType<TacticalModeType>(it) })
        for (modules in stored.modules.values) {
            modules.forEachIndexed { index, storedModule ->
                val moduleType = storedModule?.let { itemType<ModuleType>(it.typeId) } ?: return@forEachIndexed
                applyStoredModule(fitModule(fit, moduleType.withMutation(storedModule.mutation), index), storedModule)
            }
        }
        for (drone in stored.drones) {
            val droneType = itemType<DroneType>(drone.typeId) ?: continue
            setDroneGroupActive(addDroneGroup(fit, droneType.withMutation(drone.mutation), drone.size), drone.active)
        }
        stored.implants.forEach { implant -> itemType<ImplantType>(implant.typeId)?.let { setImplantEnabled(fitImplant(fit, it), implant.enabled) } }
        stored.boosters.forEach { booster -> itemType<BoosterType>(booster.typeId)?.let { setBoosterEnabled(fitBooster(fit, it), booster.enabled) } }
        // Cargo takes any known item type, not only one kind.
        stored.cargo.forEach { item -> eveData.itemTypeOrNull(item.typeId)?.let { addCargoItem(fit, it, item.amount) } }
        stored.environmentTypeIds.mapNotNull { itemType<EnvironmentType>(it) }.forEach { addEnvironment(fit, it) }

        fun loadRemote(effects: List<StoredRemoteFitEffect>, add: (Fit, Fit) -> ixlavik.fitting.RemoteEffect) {
            for (effect in effects) {
                // Effects from fits that have since been deleted are skipped.
                val sourceHandle = handleById(effect.sourceFitId) ?: continue
                // May load the source recursively within the same modification scope.
                val source = synchronized(this@FitsContext) { fitByHandle[sourceHandle] } ?: load(sourceHandle)
                setRemoteEffectEnabled(add(fit, source), effect.enabled)
            }
        }
        loadRemote(stored.commandEffects, ::addCommandEffect)
        loadRemote(stored.friendlyEffects, ::addFriendlyEffect)
        loadRemote(stored.hostileEffects, ::addHostileEffect)
        for (storedModule in stored.remoteModules) {
            val moduleType = itemType<ModuleType>(storedModule.typeId) ?: continue
            applyStoredModule(addModuleEffect(fit, moduleType.withMutation(storedModule.mutation)), storedModule)
        }
        for (drone in stored.remoteDrones) {
            val droneType = itemType<DroneType>(drone.typeId) ?: continue
            setDroneGroupActive(addDroneEffect(fit, droneType.withMutation(drone.mutation), drone.size), drone.active)
        }
        return fit
    }

    private fun FittingEngine.ModificationScope.applyStoredModule(module: Module, stored: StoredModule) {
        // State first, then the charge, then any stored spool-up cycles.
        setModuleState(module, stored.state)
        stored.chargeId?.let { itemType<ChargeType>(it) }?.let { setCharge(module, it) }
        stored.extraAttributes.filterIsInstance<SpoolupCyclesExtraAttribute>().forEach { setSpoolupCycles(module, it.cycles) }
    }

    private fun Module.toStoredModule(): StoredModule {
        val defaultSpoolupCycles = type.attributeValues.getDoubleValue(eveData.attributes.spoolupCycles)
        // Null when the cycles equal the type's default value.
        val spoolupCycles = spoolupCycles?.baseValue?.takeIf { it != defaultSpoolupCycles }
        return StoredModule(
            typeIdOf(type), true, state, loadedCharge?.type?.itemId, type.storedMutation(),
            if (this.spoolupCycles != null) listOf(SpoolupCyclesExtraAttribute(spoolupCycles)) else emptyList()
        )
    }

    private fun ixlavik.fitting.DroneGroup.toStored() = StoredDroneGroup(typeIdOf(type), size, isActive, type.storedMutation())

    /**
     * Effects whose source has no handle, such as a temporary fit, are left out.
     */
    private fun List<ixlavik.fitting.RemoteEffect>.toStored() = mapNotNull { effect ->
        synchronized(this@FitsContext) { handleByFit[effect.source] }?.let { StoredRemoteFitEffect(it.fitId, effect.enabledState.enabled) }
    }

    private fun Fit.toStoredFit(base: StoredFit) = base.copy(
        shipTypeId = ship.type.itemId,
        modules = ModuleSlotType.entries.associateWith { slotType ->
            val slotCount = maxOf(modules.slotCount(slotType), (modules.all.lastOrNull { it.slotType == slotType }?.slotIndex ?: -1) + 1)
            // Stored by slot index, with null for each empty slot.
            List(slotCount) { modules.inSlot(slotType, it)?.toStoredModule() }
        },
        subsystemTypeIds = subsystemByKind?.values?.map { it.type.itemId }.orEmpty(),
        tacticalModeTypeId = tacticalMode?.type?.itemId,
        drones = drones.all.map { it.toStored() },
        implants = implants.all.map { StoredFit.StoredEnabledItem(it.type.itemId, it.enabled) },
        boosters = boosters.all.map { StoredFit.StoredEnabledItem(it.type.itemId, it.enabled) },
        cargo = cargohold.all.map { StoredFit.StoredCargoItem(it.type.itemId, it.amount) },
        environmentTypeIds = environments.map { it.type.itemId },
        commandEffects = remoteEffects.command.toStored(),
        friendlyEffects = remoteEffects.friendly.toStored(),
        hostileEffects = remoteEffects.hostile.toStored(),
        remoteModules = remoteEffects.modules.map { it.toStoredModule() },
        remoteDrones = remoteEffects.drones.map { it.toStored() },
    )
}
