/*
 * Builds name-keyed lookup tables of the module's drawable, string, string-array, plural and font
 * resources and exposes them as read-only Map properties on Res. Each table sits behind its own
 * lazy delegate, so the first read of a Res.allXxx property builds that table once and later reads
 * return the same instance. Only the drawable table is filled, by _collectMainDrawable0Resources;
 * the other four stay empty.
 */
package ixlavik.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

// Lazy initialization allows to allocate Maps only when any of them is being used.
@OptIn(InternalResourceApi::class)
private val allDrawableResourcesMap = lazy {
    val map = mutableMapOf<String, DrawableResource>()
    // Reading the MainDrawable0 properties inside this call forces every drawable's lazy
    // initializer, so the first lookup builds all fourteen resources at once.
    _collectMainDrawable0Resources(map)

    map
}

@OptIn(ExperimentalResourceApi::class)
private val allStringResourcesMap = lazy {
    // No collector fills this map, so allStringResources is always empty.
    val map = mutableMapOf<String, StringResource>()

    map
}

@OptIn(ExperimentalResourceApi::class)
private val allStringArrayResourcesMap = lazy {
    val map = mutableMapOf<String, StringArrayResource>()

    map
}

@OptIn(ExperimentalResourceApi::class)
private val allPluralStringResourcesMap = lazy {
    val map = mutableMapOf<String, PluralStringResource>()

    map
}

@OptIn(ExperimentalResourceApi::class)
private val allFontResourcesMap = lazy {
    val map = mutableMapOf<String, FontResource>()

    map
}

@ExperimentalResourceApi
internal val Res.allDrawableResources: Map<String, DrawableResource>
    get() = allDrawableResourcesMap.value

@ExperimentalResourceApi
internal val Res.allStringResources: Map<String, StringResource>
    get() = allStringResourcesMap.value

@ExperimentalResourceApi
internal val Res.allStringArrayResources: Map<String, StringArrayResource>
    get() = allStringArrayResourcesMap.value

@ExperimentalResourceApi
internal val Res.allPluralStringResources: Map<String, PluralStringResource>
    get() = allPluralStringResourcesMap.value

@ExperimentalResourceApi
internal val Res.allFontResources: Map<String, FontResource>
    get() = allFontResourcesMap.value
