/*
 * Owns all fits and applies every change to them as a modification. A block runs in a
 * ModificationScope that records which fits it changed. Then recompute rebuilds the computed
 * attributes of those fits and of every fit linked to them by remote effects. Listeners receive
 * the changed set afterward. Recompute works in passes across all affected fits: it syncs skills
 * and invalidates, chooses the projecting modules and drones, adds modifiers from every effect,
 * and finally sets legality, publishes and bumps versions. Free functions at the end derive drone
 * fit checks, jam chance and capacitor stability from computed values.
 */
package ixlavik.fitting

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import eve.data.AttributeModifier
import eve.data.AttributeModifier.Domain
import eve.data.BoosterType
import eve.data.ChargeType
import eve.data.DroneType
import eve.data.Effect
import eve.data.EnvironmentType
import eve.data.EveData
import eve.data.EveItemType
import eve.data.ImplantType
import eve.data.ModuleOrDroneType
import eve.data.ModuleSlotType
import eve.data.ModuleType
import eve.data.ShipType
import eve.data.SubsystemType
import eve.data.TacticalModeType
import eve.data.utils.ValueByEnum
import eve.data.utils.valueByEnum
import ixlavik.fitting.utils.AppBugException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

/**
 * Skill ids missing from the map fall back to defaultLevel, so defaultLevel 5 gives every unlisted
 * skill level 5.
 */
class SkillSet(val levelsById: Map<Int, Int>, val defaultLevel: Int = 0) {
    fun levelOf(skillId: Int): Int = levelsById[skillId] ?: defaultLevel
}

fun interface SkillSetProvider {
    fun skillSetOf(fit: Fit): SkillSet
}

/**
 * In NONE mode setLegality is skipped, so every item's illegalFittingReason stays null after each
 * recompute.
 */
class FittingEngine(
    val eveData: EveData,
    private val skillSetProvider: SkillSetProvider,
    private val fittingRestrictionsEnforcementMode: FittingRestrictionsEnforcementMode = FittingRestrictionsEnforcementMode.SET_ITEM_LEGALITY,
) {
    enum class FittingRestrictionsEnforcementMode { SET_ITEM_LEGALITY, NONE }

    private val attributes = eveData.attributes
    /**
     * The mutex queues suspend callers of modify. The read-write lock lets unpublished
     * modifications run side by side, while a published modification holds the write lock alone.
     */
    private val mutex = Mutex()
    private val fitsLock = ReentrantReadWriteLock()
    /**
     * Copy-on-write storage lets a listener be added while a notification is iterating the list.
     */
    private val listeners = CopyOnWriteArrayList<(Set<Fit>) -> Unit>()

    var fits: List<Fit> by mutableStateOf(emptyList())
        private set

    /**
     * Suspends until the mutex is free instead of blocking a thread, then takes the write lock
     * through modifyBlocking.
     */
    suspend fun <T> modify(block: ModificationScope.() -> T): T = mutex.withLock { modifyBlocking(block) }

    fun <T> modifyBlocking(block: ModificationScope.() -> T): T =
        modify(block, published = true) { change -> fitsLock.write(change) }

    // For a fit no other fit affects and nothing shows: changes to such fits run side by side, and their
    // values are computed when read instead of published.
    fun <T> modifyUnpublished(fit: Fit, block: ModificationScope.() -> T): T =
        modify(block, published = false) { change -> fitsLock.read { synchronized(fit) { fit.published = false; change() } } }

    /**
     * The block and recompute both run inside the lock, so computed values are consistent before
     * it is released. Listeners run after release, get a copy of the changed set, and are called
     * only when at least one fit changed.
     */
    private fun <T> modify(block: ModificationScope.() -> T, published: Boolean, locked: (change: () -> T) -> T): T {
        val scope = ModificationScope()
        val result = locked { scope.block().also { recompute(scope.changedFits, published) } }
        val changed = scope.changedFits.toSet()
        if (changed.isNotEmpty()) listeners.forEach { it(changed) }
        return result
    }

    fun addModificationListener(listener: (changedFits: Set<Fit>) -> Unit) {
        listeners.add(listener)
    }

    /**
     * Marks the fits as changed without touching them. Recompute then re-reads each fit's skill
     * set from the provider and updates skill levels.
     */
    suspend fun onSkillSetsChanged(fits: Collection<Fit> = this.fits) = modify { changedFits.addAll(fits) }

    /**
     * Each method changes state and records the affected fit in changedFits. Computed values are
     * only rebuilt once the enclosing modify block returns.
     */
    inner class ModificationScope internal constructor() {
        internal val changedFits = mutableSetOf<Fit>()

        /**
         * Returns value so callers can record the change and return their result in one
         * expression.
         */
        private fun <T> Fit.changed(value: T): T = value.also { changedFits.add(this) }

        fun newFit(
            shipType: ShipType,
            isAuxiliary: Boolean = false,
            subsystems: ValueByEnum<SubsystemType.Kind, SubsystemType>? = null,
        ): Fit {
            val fit = Fit(this@FittingEngine, shipType, isAuxiliary)
            // With subsystem types given, creates one Subsystem per kind. Otherwise
            // subsystemByKind stays null, which setSubsystem treats as a ship without subsystems.
            fit.subsystemByKind = subsystems?.let { types -> valueByEnum { kind -> Subsystem(fit, attributes, types[kind]) } }
            fits = fits + fit
            return fit.changed(fit)
        }

        /**
         * First removes every effect this fit projects onto other fits, which marks those targets
         * changed. It then drops the fit and takes it out of changedFits, so it is neither
         * recomputed nor reported to listeners.
         */
        fun removeFit(fit: Fit) {
            for (other in fits) {
                other.remoteEffects.command.filter { it.source == fit }.forEach { removeCommandEffect(other, fit) }
                other.remoteEffects.friendly.filter { it.source == fit }.forEach { removeFriendlyEffect(other, fit) }
                other.remoteEffects.hostile.filter { it.source == fit }.forEach { removeHostileEffect(other, fit) }
            }
            fits = fits - fit
            changedFits.remove(fit)
        }

        /**
         * Replaces only the entry for the new subsystem's kind and keeps the other kinds'
         * Subsystem objects. Throws if the fit has no subsystems.
         */
        fun setSubsystem(fit: Fit, subsystemType: SubsystemType) {
            val current = fit.subsystemByKind ?: throw IllegalArgumentException("${fit.ship.name} doesn't use subsystems")
            fit.subsystemByKind = valueByEnum { kind ->
                if (kind == subsystemType.kind) Subsystem(fit, attributes, subsystemType) else current[kind]
            }
            fit.changed(Unit)
        }

        fun setTacticalMode(fit: Fit, tacticalModeType: TacticalModeType?) {
            fit.tacticalMode = tacticalModeType?.let { TacticalMode(fit, attributes, it) }
            fit.changed(Unit)
        }

        /**
         * Throws if the slot is taken; the slot type always comes from the module type.
         */
        fun fitModule(fit: Fit, moduleType: ModuleType, slotIndex: Int): Module {
            val slotType = moduleType.slotType
            fit.modules.inSlot(slotType, slotIndex)?.let { throw IllegalArgumentException("Slot $slotType $slotIndex is taken by $it") }
            val module = Module(fit, attributes, moduleType, slotType, slotIndex)
            // Keeps modules sorted by slot type, then index. This order decides which modules
            // setLegality flags once hardpoints or calibration run out.
            fit.modules.all = (fit.modules.all + module).sortedWith(compareBy({ it.slotType }, { it.slotIndex }))
            return fit.changed(module)
        }

        fun removeModule(fit: Fit, slotType: ModuleSlotType, slotIndex: Int) {
            val module = fit.modules.inSlot(slotType, slotIndex) ?: throw IllegalArgumentException("No module in $slotType $slotIndex")
            fit.modules.all = fit.modules.all - module
            fit.changed(Unit)
        }

        fun setModuleState(module: Module, state: Module.State) {
            module.state = state
            module.fit.changed(Unit)
        }

        fun setSpoolupCycles(module: Module, cycles: Double?) {
            module.spoolupCyclesOverride = cycles
            module.fit.changed(Unit)
        }

        fun setCharge(module: Module, chargeType: ChargeType): Charge {
            val charge = Charge(module.fit, attributes, chargeType, module)
            module.loadedCharge = charge
            return module.fit.changed(charge)
        }

        fun removeCharge(module: Module) {
            module.loadedCharge = null
            module.fit.changed(Unit)
        }

        fun addDroneGroup(fit: Fit, droneType: DroneType, size: Int, index: Int? = null): DroneGroup {
            val droneGroup = DroneGroup(fit, attributes, droneType, size)
            val drones = fit.drones.all.toMutableList()
            // A null index appends; otherwise the group is inserted there and later groups shift.
            // Order matters because setLegality flags drone groups cumulatively.
            drones.add(index ?: drones.size, droneGroup)
            fit.drones.all = drones
            return fit.changed(droneGroup)
        }

        fun removeDroneGroup(fit: Fit, droneGroup: DroneGroup) {
            fit.drones.all = fit.drones.all - droneGroup
            fit.changed(Unit)
        }

        fun setDroneGroupSize(droneGroup: DroneGroup, size: Int) {
            droneGroup.size = size
            droneGroup.fit.changed(Unit)
        }

        fun setDroneGroupActive(droneGroup: DroneGroup, active: Boolean) {
            droneGroup.isActive = active
            droneGroup.fit.changed(Unit)
        }

        fun fitImplant(fit: Fit, implantType: ImplantType): Implant {
            val implant = Implant(fit, attributes, implantType)
            // Keeps implants sorted by slot. sortedBy is stable, so among implants sharing a slot
            // the one fitted first stays first and setLegality flags only the later ones.
            fit.implants.all = (fit.implants.all + implant).sortedBy { it.type.slot }
            return fit.changed(implant)
        }

        fun removeImplant(fit: Fit, implant: Implant) {
            fit.implants.all = fit.implants.all - implant
            fit.changed(Unit)
        }

        fun setImplantEnabled(implant: Implant, enabled: Boolean) {
            implant.enabledState.enabled = enabled
            implant.fit.changed(Unit)
        }

        fun fitBooster(fit: Fit, boosterType: BoosterType): Booster {
            val booster = Booster(fit, attributes, boosterType)
            fit.boosters.all = (fit.boosters.all + booster).sortedBy { it.type.slot }
            return fit.changed(booster)
        }

        fun removeBooster(fit: Fit, booster: Booster) {
            fit.boosters.all = fit.boosters.all - booster
            fit.changed(Unit)
        }

        fun setBoosterEnabled(booster: Booster, enabled: Boolean) {
            booster.enabledState.enabled = enabled
            booster.fit.changed(Unit)
        }

        fun addCargoItem(fit: Fit, itemType: EveItemType, amount: Int): CargoItem {
            val item = CargoItem(fit, attributes, itemType, amount)
            fit.cargohold.all = fit.cargohold.all + item
            return fit.changed(item)
        }

        fun removeCargoItem(fit: Fit, item: CargoItem) {
            fit.cargohold.all = fit.cargohold.all - item
            fit.changed(Unit)
        }

        fun setCargoItemAmount(item: CargoItem, amount: Int) {
            item.amount = amount
            item.fit.changed(Unit)
        }

        fun addEnvironment(fit: Fit, environmentType: EnvironmentType): Environment {
            val environment = Environment(fit, attributes, environmentType)
            fit.environments = fit.environments + environment
            return fit.changed(environment)
        }

        fun removeEnvironment(fit: Fit, environment: Environment) {
            fit.environments = fit.environments - environment
            fit.changed(Unit)
        }

        /**
         * Invokes the add lambda with the target's remoteEffects as receiver. Throws when a fit
         * targets itself, and marks both source and target as changed.
         */
        private fun addRemoteEffect(target: Fit, source: Fit, add: Fit.RemoteEffects.(RemoteEffect) -> Unit): RemoteEffect {
            if (target == source) throw IllegalArgumentException("A fit can't affect itself")
            val effect = RemoteEffect(target, source)
            target.remoteEffects.add(effect)
            changedFits.add(source)
            return target.changed(effect)
        }

        /**
         * Removes every effect of the chosen kind from this source on the target, not just one.
         */
        private fun removeRemoteEffect(target: Fit, source: Fit, remove: Fit.RemoteEffects.(Fit) -> Unit) {
            target.remoteEffects.remove(source)
            changedFits.add(source)
            target.changed(Unit)
        }

        fun addCommandEffect(target: Fit, source: Fit) = addRemoteEffect(target, source) { command = command + it }
        fun addHostileEffect(target: Fit, source: Fit) = addRemoteEffect(target, source) { hostile = hostile + it }
        fun addFriendlyEffect(target: Fit, source: Fit) = addRemoteEffect(target, source) { friendly = friendly + it }
        fun removeCommandEffect(target: Fit, source: Fit) =
            removeRemoteEffect(target, source) { s -> command = command.filter { it.source != s } }
        fun removeHostileEffect(target: Fit, source: Fit) =
            removeRemoteEffect(target, source) { s -> hostile = hostile.filter { it.source != s } }
        fun removeFriendlyEffect(target: Fit, source: Fit) =
            removeRemoteEffect(target, source) { s -> friendly = friendly.filter { it.source != s } }

        fun setRemoteEffectEnabled(remoteEffect: RemoteEffect, enabled: Boolean) {
            remoteEffect.enabledState.enabled = enabled
            remoteEffect.target.changed(Unit)
        }

        /**
         * Slot index -1 marks a standalone projected module. It lives in remoteEffects.modules,
         * not modules.all, so slot lookups and legality checks never see it.
         */
        fun addModuleEffect(target: Fit, moduleType: ModuleType): Module {
            val module = Module(target, attributes, moduleType, moduleType.slotType, -1)
            target.remoteEffects.modules = target.remoteEffects.modules + module
            return target.changed(module)
        }

        fun removeModuleEffect(target: Fit, module: Module) {
            target.remoteEffects.modules = target.remoteEffects.modules - module
            target.changed(Unit)
        }

        /**
         * A standalone projected drone group is kept apart from the fit's own drones, so it counts
         * against no bay, bandwidth or drone limit.
         */
        fun addDroneEffect(target: Fit, droneType: DroneType, size: Int): DroneGroup {
            val droneGroup = DroneGroup(target, attributes, droneType, size)
            target.remoteEffects.drones = target.remoteEffects.drones + droneGroup
            return target.changed(droneGroup)
        }

        fun removeDroneEffect(target: Fit, droneGroup: DroneGroup) {
            target.remoteEffects.drones = target.remoteEffects.drones - droneGroup
            target.changed(Unit)
        }
    }

    /**
     * Collects, depth-first, every live fit with the same published flag linked to a changed fit
     * through remote effects in either direction. For example, if A projects onto B and B onto C,
     * changing A recomputes A, B and C.
     */
    private fun recompute(changed: Set<Fit>, published: Boolean) {
        val affected = LinkedHashSet<Fit>()
        val live = fits.toSet()
        fun visit(fit: Fit) {
            // Stops at removed fits, at fits of the other publish mode and at fits already
            // visited; the visited check also ends cycles.
            if (fit !in live || fit.published != published || !affected.add(fit)) return
            fit.remoteEffects.incoming.forEach { visit(it.source) }
            live.forEach { other -> if (other.remoteEffects.incoming.any { it.source == fit }) visit(other) }
        }
        changed.forEach(::visit)
        for (fit in affected) {
            val skillSet = skillSetProvider.skillSetOf(fit)
            eveData.skillTypes.forEach { skillType ->
                val level = skillSet.levelOf(skillType.itemId)
                // Creates a Skill only for trained levels but resets any existing one. A skill
                // dropped from 5 to 0 therefore keeps its object at level 0, and addModifiers then
                // skips its effects.
                if (level > 0 || skillType.itemId in fit.skills) fit.skill(skillType.itemId).currentLevel = level
            }
            // Every affected fit is invalidated in this first pass, before any modifier is added
            // anywhere.
            fit.items.forEach { it.invalidate() }
            updateAffectingItems(fit)
        }
        // Runs only after all invalidation, because incoming effects add to the source fit's
        // modules' pendingModifiers. Invalidating that source afterward would reset the list and
        // lose them.
        affected.forEach(::addModifiers)
        for (fit in affected) {
            val items = fit.items
            // Clears old reasons first, so only problems found in this pass remain.
            items.forEach { it.illegalFittingReason = null }
            if (fittingRestrictionsEnforcementMode == FittingRestrictionsEnforcementMode.SET_ITEM_LEGALITY) setLegality(fit)
            // Unpublished fits skip publish, as the comment on modifyUnpublished describes.
            if (published) items.forEach { it.publish() }
            // The new version makes Capacitor.stability simulate again on its next read.
            fit.version++
        }
    }

    private fun updateAffectingItems(target: Fit) {
        for (effect in target.remoteEffects.incoming) {
            // Hostile effects take offensive types and friendly effects take assistive ones. Any
            // other incoming effect, meaning command, takes modules that are neither.
            val kind: (ModuleOrDroneType) -> Boolean = when (effect) {
                in target.remoteEffects.hostile -> eveData::isOffensive
                in target.remoteEffects.friendly -> eveData::isAssistive
                else -> { type -> type is ModuleType && !eveData.isOffensive(type) && !eveData.isAssistive(type) }
            }
            // Only active modules and drones that have at least one PROJECTED effect can affect
            // the target.
            val modules = effect.source.modules.active.filter { module ->
                kind(module.type) && module.type.effects.any { it.category == Effect.Category.PROJECTED }
            }.toSet()
            val drones = effect.source.drones.active.filter { kind(it.type) && it.type.effects.any { e -> e.category == Effect.Category.PROJECTED } }.toSet()
            // Assigns only when the set differs, which avoids a needless write.
            if (effect.affectingModules != modules) effect.affectingModules = modules
            if (effect.affectingDrones != drones) effect.affectingDrones = drones
        }
    }

    /**
     * Ship, skills, subsystems, tactical mode, implants and boosters add unpenalized modifiers.
     * Environments, modules, charges, drones and projections are penalized, which puts their
     * stacking-penalized attributes in group 1.
     */
    private fun addModifiers(fit: Fit) {
        fit.ship.addEffects(fit, penalized = false) { true }
        fit.skills.values.filter { it.currentLevel > 0 }.forEach { it.addEffects(fit, penalized = false) { true } }
        fit.subsystemByKind?.values?.forEach { it.addEffects(fit, penalized = false) { true } }
        fit.tacticalMode?.addEffects(fit, penalized = false) { true }
        // Implant and booster modifiers are present but apply only while that implant or booster
        // is enabled.
        fit.implants.all.forEach { implant -> implant.addEffects(fit, penalized = false) { implant.enabled } }
        fit.boosters.all.forEach { booster -> booster.addEffects(fit, penalized = false) { booster.enabled } }
        fit.environments.forEach { it.addEffects(fit, penalized = true) { true } }
        for (module in fit.modules.all) {
            // A charge's effects follow its module's state, so they apply only while the module is
            // on for that effect's category.
            module.addEffects(fit, penalized = true) { module.isOn(it) }
            module.loadedCharge?.addEffects(fit, penalized = true) { module.isOn(it) }
        }
        // A drone's passive effects always apply; its other effects apply only while the group is
        // active.
        fit.drones.all.forEach { drone -> drone.addEffects(fit, penalized = true) { it == Effect.Category.PASSIVE || drone.isActive } }
        // A standalone projected module is added twice. First come its non-projected effects,
        // limited to itself and its charge. Then come its projected effects, aimed at this fit's
        // ship.
        for (module in fit.remoteEffects.modules) {
            module.addEffects(fit, penalized = true, ownOnly = true) { module.isOn(it) }
            module.addEffects(fit, penalized = true, projectedOnto = fit) { module.isOn(it) }
        }
        for (drone in fit.remoteEffects.drones) {
            drone.addEffects(fit, penalized = true, ownOnly = true) { true }
            drone.addEffects(fit, penalized = true, projectedOnto = fit) { drone.isActive }
        }
        // Uses the source fit as fit, so per-level skill attenuation comes from the source's
        // skills. Setting projectedOnto leaves only TARGET modifiers of projected effects. Each
        // modifier is gated by the effect's enabled flag and tagged with this RemoteEffect as
        // context.
        for (effect in fit.remoteEffects.incoming) {
            val source = effect.source
            effect.affectingModules.forEach { it.addEffects(source, true, effect, fit) { effect.enabledState.enabled } }
            effect.affectingDrones.forEach { it.addEffects(source, true, effect, fit) { effect.enabledState.enabled } }
        }
    }

    /**
     * PASSIVE is always on, ONLINE and ACTIVE compare by Module.State order, and OVERLOAD needs
     * exactly OVERLOADED.
     */
    private fun Module.isOn(category: Effect.Category) = when (category) {
        Effect.Category.PASSIVE -> true
        Effect.Category.ONLINE -> state >= Module.State.ONLINE
        Effect.Category.ACTIVE, Effect.Category.PROJECTED -> state >= Module.State.ACTIVE
        Effect.Category.OVERLOAD -> state == Module.State.OVERLOADED
    }

    // Adds the modifiers of the source's effects; with projectedOnto, only its projected effects on that fit's ship.
    private fun EveItem<*>.addEffects(
        fit: Fit,
        penalized: Boolean,
        context: RemoteEffect? = null,
        projectedOnto: Fit? = null,
        ownOnly: Boolean = false,  // a standalone remote module or drone changes only itself and its charge
        isOn: (Effect.Category) -> Boolean,
    ) {
        // Projected effects are used only when projecting and all other effects only when not, so
        // one call never mixes the two.
        for (effect in type.effects) {
            if ((effect.category == Effect.Category.PROJECTED) != (projectedOnto != null)) continue
            val activator = Activator { isOn(effect.category) }
            // Holds the fit's level in the effect's per-level skill, or null when the effect names
            // none.
            val attenuating = effect.perLevelOfSkillId?.let { fit.skill(it).level }
            for (modifier in effect.modifiers) {
                // TARGET modifiers pass only when projecting, and every other domain only when
                // not.
                if ((modifier.domain == Domain.TARGET) != (projectedOnto != null)) continue
                // ownOnly keeps SELF and OTHER, so a standalone item changes nothing but itself
                // and its module or charge.
                if (ownOnly && modifier.domain != Domain.SELF && modifier.domain != Domain.OTHER) continue
                val modifying = property(modifier.modifyingAttribute)
                // Group 1 marks a penalized source on a stacking-penalized attribute; everything
                // else goes in group 0.
                val group = if (penalized && modifier.modifiedAttribute.isStackingPenalized) 1 else 0
                for (target in targetsOf(modifier, fit, projectedOnto)) {
                    val modified = target.property(modifier.modifiedAttribute)
                    val propertyModifier = PropertyModifier(modifier.operation, modifying, modified, attenuating, activator, group, context)
                    modified.modifiers.add(propertyModifier)
                    // Each modifier goes both on the modified property and into the source item's
                    // pendingModifiers, which publish exposes as outgoing modifiers.
                    pendingModifiers.add(propertyModifier)
                }
            }
        }
    }

    private fun EveItem<*>.targetsOf(modifier: AttributeModifier, fit: Fit, projectedOnto: Fit?): List<EveItem<*>> {
        // Each filter applies only when the modifier sets it. Group must match the item type's
        // group, and the skill must be among the type's required skills.
        fun EveItem<*>.matches() = (modifier.groupId == null || type.groupId == modifier.groupId) &&
            (modifier.skillTypeId == null || type.requiredSkills.containsKey(modifier.skillTypeId))
        return when (modifier.domain) {
            Domain.SELF -> listOf(this)
            // Drone groups take SHIP modifiers themselves; every other source hits the fit's ship.
            Domain.SHIP -> listOf(if (this is DroneGroup) this else fit.ship)
            Domain.CHAR -> listOf(fit.character)
            // Links a module with its loaded charge in both directions; an empty module or any
            // other item yields no target.
            Domain.OTHER -> listOfNotNull(if (this is Module) loadedCharge else (this as? Charge)?.module)
            // Matches fitted modules and their charges only, never drones or standalone projected
            // modules.
            Domain.LOCATION -> fit.modules.all.flatMap { listOfNotNull(it, it.loadedCharge) }.filter { it.matches() }
            // Matches drone groups and loaded charges, filtered the same way.
            Domain.OWNER -> (fit.drones.all + fit.modules.all.mapNotNull { it.loadedCharge }).filter { it.matches() }
            Domain.TARGET -> listOfNotNull(projectedOnto?.ship)
        }
    }

    /**
     * Sets a reason on each illegal module, charge, subsystem, tactical mode, drone group, implant
     * and booster. Counts accumulate in list order, so earlier items stay legal and the first over
     * a limit is flagged, along with any later items that still exceed it.
     */
    private fun setLegality(fit: Fit) {
        val ship = fit.ship
        val hardpointsUsed = mutableMapOf<String, Int>()
        var calibrationUsed = 0.0
        for (module in fit.modules.all) {
            val type = module.type
            val sameGroup = fit.modules.all.filter { it.type.groupId == type.groupId }
            // A missing attribute or a value of 0 or less gives null, meaning no limit.
            fun limit(name: String) = module.propOrNull(name)?.computedValue?.toInt()?.takeIf { it > 0 }
            // The hardpoint kind comes from whether the type has a turretFitted or launcherFitted
            // effect.
            val hardpoint = listOf("turret", "launcher").firstOrNull { kind -> type.effects.any { it.name == "${kind}Fitted" } }
            // The count grows module by module. With 3 turret hardpoints and 4 turrets in slot
            // order, only the fourth exceeds 3 and is flagged.
            hardpoint?.let { hardpointsUsed.merge(it, 1, Int::plus) }
            val isRig = module.slotType == ModuleSlotType.RIG
            if (isRig) calibrationUsed += module.prop("upgradeCost").computedValue
            // The first matching condition gives the reason; later checks are not reported.
            module.illegalFittingReason = when {
                // Slot indexes start at 0. With 3 high slots, index 3 is flagged and reported as
                // slot 4.
                module.slotIndex >= ship.prop(module.slotType.slotCountAttributeName).computedValue ->
                    "${ship.name} has no ${module.slotType.name.lowercase()} slot ${module.slotIndex + 1}"
                !ship.canFit(type) -> "${type.name} can't be fitted to a ${ship.name}"
                hardpoint != null && hardpointsUsed.getValue(hardpoint) > ship.prop("${hardpoint}SlotsLeft").computedValue ->
                    "Not enough $hardpoint hardpoints"
                // Allows a tiny margin over capacity, so rounding in upgradeCost sums does not
                // flag an exact fit.
                isRig && calibrationUsed > ship.prop("upgradeCapacity").computedValue + 1e-6 -> "Not enough calibration"
                // Counts the whole group at once, so every module of an over-limit group is
                // flagged, not just the later ones.
                limit("maxGroupFitted")?.let { sameGroup.size > it } == true ->
                    "Only ${limit("maxGroupFitted")} modules of this group can be fitted"
                // Only modules that are themselves online are flagged, and only when the group's
                // online count passes the limit.
                limit("maxGroupOnline")?.let { module.state >= Module.State.ONLINE && sameGroup.count { it.state >= Module.State.ONLINE } > it } == true ->
                    "Only ${limit("maxGroupOnline")} modules of this group can be online"
                limit("maxGroupActive")?.let { module.state >= Module.State.ACTIVE && sameGroup.count { it.state >= Module.State.ACTIVE } > it } == true ->
                    "Only ${limit("maxGroupActive")} modules of this group can be active"
                else -> null
            }
            // The charge is flagged if its type is not among the charges that eveData lists for
            // this module type.
            module.loadedCharge?.let { charge ->
                if (charge.type !in eveData.chargesForModule(type)) charge.illegalFittingReason = "${charge.name} can't be loaded into ${type.name}"
            }
        }
        fit.subsystemByKind?.values?.forEach {
            if (it.type.shipId != ship.type.itemId) it.illegalFittingReason = "${it.name} doesn't fit a ${ship.name}"
        }
        fit.tacticalMode?.let {
            // The tactical mode's fitsToShipType value, truncated to Int, must equal the ship's
            // type id.
            if (it.type.attributeValues.getDoubleValue(fit.attributes.fitsToShipType).toInt() != ship.type.itemId)
                it.illegalFittingReason = "${it.name} doesn't fit a ${ship.name}"
        }
        // Running totals in list order. With a bay of 50 and three groups of 25 volume each, the
        // third reaches 75 and is flagged.
        var bandwidth = 0.0
        var volume = 0.0
        var count = 0
        for (drone in fit.drones.all) {
            volume += drone.property(fit.attributes.volume).computedValue * drone.size
            if (drone.isActive) {
                bandwidth += drone.property(fit.attributes.droneBandwidthUsed).computedValue * drone.size
                count += drone.size
            }
            drone.illegalFittingReason = when {
                volume > fit.drones.capacity.totalProperty.computedValue + 1e-6 -> "Not enough room in the drone bay"
                bandwidth > fit.drones.bandwidth.totalProperty.computedValue + 1e-6 -> "Not enough drone bandwidth"
                // Drone count is compared without a margin.
                count > fit.drones.activeCount.totalProperty.computedValue -> "Too many active drones"
                else -> null
            }
        }
        // groupBy keeps list order, so the first implant or booster per slot stays legal and the
        // rest are flagged.
        fit.implants.all.groupBy { it.type.slot }.values.forEach { sameSlot ->
            sameSlot.drop(1).forEach { it.illegalFittingReason = "Implant slot ${it.type.slot} is already taken" }
        }
        fit.boosters.all.groupBy { it.type.slot }.values.forEach { sameSlot ->
            sameSlot.drop(1).forEach { it.illegalFittingReason = "Booster slot ${it.type.slot} is already taken" }
        }
    }
}

/**
 * Checks a single drone of the type against totals, and requires at least one active drone
 * allowed.
 */
fun canDroneTypeBeFitted(droneType: DroneType, totalBandwidth: Double, totalDroneBay: Int, maxActiveDrones: Int): Boolean =
    maxActiveDrones > 0 && droneType.bandwidthUsed <= totalBandwidth &&
        droneType.volume <= totalDroneBay

/**
 * Treats each jammer as an independent roll and returns 1 minus the chance that none of them jams.
 * For example, sensor strength 20, resistance 1 and two jammers of strength 5 give 0.25 each, and
 * 1 - 0.75 × 0.75 = 0.4375. No jammers give 0.
 */
fun jamChance(fit: Fit, modules: Collection<Module> = emptyList(), drones: Collection<DroneGroup> = emptyList()): Double {
    val sensors = fit.targeting.sensors
    val sensorType = sensors.type
    val sensorStrength = sensors.strength.value
    val resistance = fit.electronicWarfare.ecmResistance.value
    val jammerStrengths = modules.mapNotNull { it.ecmStrength[sensorType]?.value } +
        drones.flatMap { drone -> List(drone.size) { drone.ecmStrength[sensorType]?.value } }.filterNotNull()
    return 1 - jammerStrengths.fold(1.0) { chanceOfNoJam, strength ->
        val chance = if (sensorStrength <= 0) 1.0 else (strength * resistance / sensorStrength).coerceIn(0.0, 1.0)
        chanceOfNoJam * (1 - chance)
    }
}

/**
 * Simulates capacitor use event by event over at most six hours of game time. It returns Unstable
 * at the first activation that would take the capacitor below zero. Otherwise it returns Stable
 * with the lowest fraction seen.
 */
internal fun simulateCapacitor(fit: Fit): CapacitorStability {
    val capacity = fit.capacitor.capacity.value
    val rechargeTime = fit.capacitor.rechargeTime.value
    // (amount drained, period in ms); injections drain a negative amount.
    val drains = fit.modules.active.mapNotNull { module ->
        val period = module.cycleTime.value
        // A loaded charge's capacitorBonus offsets the need and can make it negative, which then
        // acts as an injection.
        val need = module.capacitorNeed.value - (module.loadedCharge?.propOrNull("capacitorBonus")?.value ?: 0.0)
        // Modules with zero need or no positive cycle time are left out.
        if (need == 0.0 || period <= 0) null else need to period
    } + fit.remoteEffects.hostile.filter { it.enabledState.enabled }.flatMap { effect ->
        effect.affectingModules.mapNotNull { module ->
            val amount = module.energyNeutralized?.value ?: return@mapNotNull null
            (amount * fit.electronicWarfare.energyNeutralizationResistance.value) to module.cycleTime.value
        }
    }.filter { it.second > 0 }
    // Without any positive drain, or with zero capacity, nothing can deplete, so the result is
    // full and stable.
    if (drains.none { it.first > 0 } || capacity <= 0) return CapacitorStability.Stable(1.0)
    if (rechargeTime <= 0) throw AppBugException("Capacitor without recharge time")
    // All drains start at time 0, so every module activates at once at the start.
    val nextActivation = DoubleArray(drains.size)
    var time = 0.0
    var capacitor = capacity
    var minRelative = 1.0
    // Six hours, in the same milliseconds as cycle and recharge times.
    val horizon = 6 * 3600 * 1000.0
    while (true) {
        // Takes the earliest next activation; on a tie minBy picks the lowest index.
        val index = nextActivation.indices.minBy { nextActivation[it] }
        val activationTime = nextActivation[index]
        if (activationTime > horizon) break
        // Recharge: sqrt(C/Cmax) approaches 1 as 1 - (1 - s0) * exp(-5t/τ).
        val root = 1 - (1 - kotlin.math.sqrt(capacitor / capacity)) * kotlin.math.exp(-5 * (activationTime - time) / rechargeTime)
        // Capped at capacity because injections can push it above. Example: capacity 1000,
        // recharge 250000 ms, and one drain of 100 every 5000 ms. At t=0 the capacitor drops to
        // 900. At 5000 ms it has recharged to about 909.3, then drops to about 809.3.
        capacitor = (root * root * capacity - drains[index].first).coerceAtMost(capacity)
        time = activationTime
        // Time is converted from milliseconds to seconds.
        if (capacitor < 0) return CapacitorStability.Unstable(time / 1000)
        minRelative = minOf(minRelative, capacitor / capacity)
        nextActivation[index] += drains[index].second
    }
    // Reached only when every next activation lies past the horizon without the capacitor going
    // negative.
    return CapacitorStability.Stable(minRelative)
}
