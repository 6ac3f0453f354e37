package ixlavik

import ixlavik.fitting.FittingEngine
import ixlavik.fitting.SkillSet
import ixlavik.fitting.SkillSetProvider
import ixlavik.storage.FittingRepository

class SkillSetHandle(val skillSetId: Int, val name: String, val skillSet: SkillSet)

/**
 * Skill sets that are not stored; their ids are negative, so they never collide with stored ones.
 */
object BuiltInSkillSets {
    val allLevel5 = SkillSetHandle(-5, "All Level V", SkillSet(emptyMap(), defaultLevel = 5))
    val default = allLevel5
    val all = listOf(allLevel5)
}

/**
 * The skill set the engine gives every fit; SkillSetsContext changes it.
 */
@Volatile
private var engineDefaultSkillSet: SkillSetHandle = BuiltInSkillSets.default

/**
 * Stores the default and returns a provider that reads it on every call, so a later
 * setDefaultSkillSet reaches the engine without a new provider.
 */
fun fittingEngineSkillSetProvider(defaultSkillSet: SkillSetHandle): SkillSetProvider {
    engineDefaultSkillSet = defaultSkillSet
    return SkillSetProvider { engineDefaultSkillSet.skillSet }
}

class SkillSetsContext(private val repository: FittingRepository, private val fittingEngine: FittingEngine) {
    /**
     * Built again from the repository on every read, with built-in sets first.
     */
    val handles: List<SkillSetHandle>
        get() = BuiltInSkillSets.all + repository.skillSets.map { SkillSetHandle(it.id, it.name, SkillSet(it.levelsBySkillId)) }

    fun handleByIdOrNull(skillSetId: Int): SkillSetHandle? = handles.firstOrNull { it.skillSetId == skillSetId }

    /**
     * Null restores the built-in default.
     */
    suspend fun setDefaultSkillSet(handle: SkillSetHandle?) {
        engineDefaultSkillSet = handle ?: BuiltInSkillSets.default
        // Called after the default is replaced, so the engine sees the new set.
        fittingEngine.onSkillSetsChanged()
    }
}
