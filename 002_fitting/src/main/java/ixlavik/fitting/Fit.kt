/*
 * Holds one ship fit as Compose state. That covers its ship, character, skills and every fitted or
 * projected item, plus views that derive resources and stats from computed properties. Item lists
 * are replaced whole through internal setters, which the engine's modification scope uses. Derived
 * views such as Resource read lists and properties on each access. The exception is capacitor
 * stability, which is cached against a version counter that each engine recompute of this fit
 * increments.
 */
package ixlavik.fitting

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import eve.data.ModuleSlot
import eve.data.ModuleSlotType
import eve.data.SensorType
import eve.data.ShipType
import eve.data.SubsystemType
import eve.data.utils.ValueByEnum

@Stable
class Fit internal constructor(internal val engine: FittingEngine, shipType: ShipType, private val auxiliary: Boolean) {
    internal val attributes = engine.eveData.attributes
    val ship = Ship(this, attributes, shipType)
    val character = Character(this, attributes, shipType)
    internal val skills = HashMap<Int, Skill>()
    /**
     * The engine increments this at the end of each recompute of this fit. Capacitor.stability
     * compares it against its cache, and because it is Compose state, readers can observe
     * recomputes.
     */
    internal var version by mutableIntStateOf(0)
    /**
     * modifyUnpublished sets this to false. The engine only recomputes a fit together with fits
     * that have the same flag, and it publishes property values only for published fits.
     */
    internal var published = true

    fun isAuxiliary() = auxiliary

    var subsystemByKind: ValueByEnum<SubsystemType.Kind, Subsystem>? by mutableStateOf(null)
        internal set
    var tacticalMode: TacticalMode? by mutableStateOf(null)
        internal set
    var environments: List<Environment> by mutableStateOf(emptyList())
        internal set

    val modules = Modules()
    val drones = Drones()
    val implants = ItemList<Implant>()
    val boosters = ItemList<Booster>()
    val cargohold = Cargohold()
    val remoteEffects = RemoteEffects()
    /**
     * Passes lambdas rather than lists, so defenses see the active modules and the enabled
     * friendly effects current at each read.
     */
    val defenses = ItemDefenses(ship, attributes, { modules.active }, { remoteEffects.friendly.filter { it.enabledState.enabled } })
    val capacitor = Capacitor()
    val fitting = Fitting()
    val targeting = Targeting()
    val propulsion = Propulsion()
    val electronicWarfare = ElectronicWarfare()

    internal fun skill(skillId: Int) =
        skills.getOrPut(skillId) { Skill(this, attributes, engine.eveData.skillType(skillId)) }

    /**
     * Lists every item this fit owns that the engine invalidates, checks and publishes; each
     * module contributes its loaded charge as well. Modules and drones of other fits that project
     * onto this one belong to their own fit's list.
     */
    internal val items: List<EveItem<*>>
        get() = listOf(ship, character) + skills.values + subsystemByKind?.values.orEmpty() + listOfNotNull(tacticalMode) +
            modules.all.flatMap { listOfNotNull(it, it.loadedCharge) } + drones.all + implants.all + boosters.all +
            environments + cargohold.all + remoteEffects.modules.flatMap { listOfNotNull(it, it.loadedCharge) } +
            remoteEffects.drones

    @Stable
    inner class Modules : Iterable<Module> {
        var all: List<Module> by mutableStateOf(emptyList())
            internal set
        /**
         * State comparisons use Module.State order, so online includes every state ordered at or
         * after ONLINE.
         */
        val online: List<Module> get() = all.filter { it.state >= Module.State.ONLINE }
        val active: List<Module> get() = all.filter { it.state >= Module.State.ACTIVE }

        fun inSlot(slotType: ModuleSlotType, index: Int): Module? =
            all.firstOrNull { it.slotType == slotType && it.slotIndex == index }

        fun inSlot(slot: ModuleSlot): Module? = inSlot(slot.slotType, slot.index)

        fun slotCount(slotType: ModuleSlotType): Int = ship.prop(slotType.slotCountAttributeName).value.toInt()

        override fun iterator() = all.iterator()
    }

    @Stable
    inner class Drones : Iterable<DroneGroup> {
        var all: List<DroneGroup> by mutableStateOf(emptyList())
            internal set
        val active: List<DroneGroup> get() = all.filter { it.isActive }
        /**
         * Bandwidth counts only active groups, as each drone's use times the group size. For
         * example, two active groups of 5 drones using 10 each use 100. Bay capacity counts the
         * volume of all groups, active or not.
         */
        val bandwidth = Resource(ship.property(attributes.droneBandwidth)) {
            active.sumOf { it.property(attributes.droneBandwidthUsed).value * it.size }
        }
        val capacity = Resource(ship.property(attributes.droneCapacity)) {
            all.sumOf { it.property(attributes.volume).value * it.size }
        }
        /**
         * Counts drones, not groups, against the character's maxActiveDrones.
         */
        val activeCount = Resource(character.maxActiveDrones) { active.sumOf { it.size }.toDouble() }
        val controlRange get() = character.droneControlDistance

        override fun iterator() = all.iterator()
    }

    @Stable
    open inner class ItemList<T> : Iterable<T> {
        var all: List<T> by mutableStateOf(emptyList())
            internal set

        override fun iterator() = all.iterator()
    }

    @Stable
    inner class Cargohold : ItemList<CargoItem>() {
        val capacity = Resource(ship.prop("capacity")) { all.sumOf { it.property(attributes.volume).value * it.amount } }
    }

    @Stable
    inner class RemoteEffects {
        var command: List<RemoteEffect> by mutableStateOf(emptyList())
            internal set
        var friendly: List<RemoteEffect> by mutableStateOf(emptyList())
            internal set
        var hostile: List<RemoteEffect> by mutableStateOf(emptyList())
            internal set
        var modules: List<Module> by mutableStateOf(emptyList())
            internal set
        var drones: List<DroneGroup> by mutableStateOf(emptyList())
            internal set
        val incoming: List<RemoteEffect> get() = command + friendly + hostile
    }

    @Stable
    inner class Capacitor {
        val capacity get() = ship.property(attributes.capacitorCapacity)
        val rechargeTime get() = ship.prop("rechargeRate")
        /**
         * Computes 2.5 times capacity over the recharge time in seconds. For example, capacity
         * 1000 and rechargeRate 250000 ms give 2.5 × 1000 / 250 = 10 per second.
         */
        val peakRechargeRate: Double get() = 2.5 * capacity.value / (rechargeTime.value / 1000)

        private var cachedStability: Pair<Int, CapacitorStability>? = null

        /**
         * Runs simulateCapacitor at most once per fit version. The cached pair holds the version
         * it was computed at, and the next recompute bumps version so the following read simulates
         * again.
         */
        val stability: CapacitorStability
            get() {
                val currentVersion = version
                cachedStability?.let { (cachedVersion, stability) -> if (cachedVersion == currentVersion) return stability }
                return simulateCapacitor(this@Fit).also { cachedStability = currentVersion to it }
            }
    }

    @Stable
    inner class Fitting {
        val cpu = Resource(ship.property(attributes.cpuOutput)) { modules.online.sumOf { it.cpuNeed.value } }
        val power = Resource(ship.property(attributes.powerOutput)) { modules.online.sumOf { it.powerNeed.value } }
    }

    @Stable
    inner class Targeting {
        val sensors = Sensors()
        val scanResolution get() = ship.prop("scanResolution")
        val targetingRange get() = ship.property(attributes.targetingRange)
        val maxLockedTargets get() = ship.maxLockedTargets

        @Stable
        inner class Sensors {
            /**
             * Picks the sensor type with the highest strength attribute; on a tie, maxBy keeps the
             * first entry in SensorType order.
             */
            val type: SensorType get() = SensorType.entries.maxBy { ship.prop(it.sensorStrengthAttributeName).value }
            val strength: AttributeProperty<Double> get() = ship.prop(type.sensorStrengthAttributeName)
        }
    }

    @Stable
    inner class Propulsion {
        val mass get() = ship.prop("mass")
        val inertiaModifier get() = ship.prop("agility")
        val baseMaxVelocity get() = ship.prop("maxVelocity")
        val speedLimit get() = ship.propOrNull("speedLimit")
    }

    @Stable
    inner class ElectronicWarfare {
        val ecmResistance get() = ship.prop("ecmResistance")
        val sensorDampenerResistance get() = ship.prop("sensorDampenerResistance")
        val energyNeutralizationResistance get() = ship.prop("energyWarfareResistance")
    }

    override fun toString() = "Fit(${ship.name})"
}

@Stable
class Resource<T : Number>(val totalProperty: AttributeProperty<T>, private val usedAmount: () -> Double) {
    val total: T get() = totalProperty.value
    val used: Double get() = usedAmount()
    val available: Double get() = total.toDouble() - used
}

/**
 * Stable carries the lowest capacitor fraction reached in the simulation; Unstable carries the
 * seconds until the capacitor first goes below zero.
 */
sealed class CapacitorStability {
    class Stable(val minCapacityRelative: Double) : CapacitorStability()
    class Unstable(val timeUntilDepleted: Double) : CapacitorStability()
}

/**
 * Lowercases the enum name and capitalizes its first letter, so an entry named FOO maps to
 * scanFooStrength.
 */
internal val SensorType.sensorStrengthAttributeName get() = "scan${name.lowercase().replaceFirstChar(Char::uppercase)}Strength"

internal val ModuleSlotType.slotCountAttributeName
    get() = when (this) {
        ModuleSlotType.HIGH -> "hiSlots"
        ModuleSlotType.MEDIUM -> "medSlots"
        ModuleSlotType.LOW -> "lowSlots"
        ModuleSlotType.RIG -> "rigSlots"
    }
