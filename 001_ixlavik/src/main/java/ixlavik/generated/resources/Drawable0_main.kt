/*
 * Declares each drawable image of the module as a DrawableResource and registers it in the shared
 * lookup table. For every image an init_ function builds the resource, MainDrawable0 caches it
 * lazily, and a Res.drawable extension property returns that cached instance. Code that names the
 * property and code that looks the image up by key in Res.allDrawableResources therefore get the
 * same object. _collectMainDrawable0Resources fills that table when it is first read.
 */
package ixlavik.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Adds one entry per drawable, keyed by the bare file name without the drawable: prefix that the
 * resource id carries; for example the key delete maps to the resource whose id is
 * drawable:delete. Because put replaces an existing key, a repeated name would keep only the last
 * entry; the fourteen names here are distinct.
 */
@InternalResourceApi
internal fun _collectMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // Each right-hand side reads a lazy MainDrawable0 property, so this call constructs every
  // drawable resource rather than only the one asked for.
  map.put("add_to_cargo", MainDrawable0.add_to_cargo)
  map.put("copy_with_options", MainDrawable0.copy_with_options)
  map.put("delete", MainDrawable0.delete)
  map.put("duplicate", MainDrawable0.duplicate)
  map.put("item_active", MainDrawable0.item_active)
  map.put("item_offline", MainDrawable0.item_offline)
  map.put("item_online", MainDrawable0.item_online)
  map.put("item_overloaded", MainDrawable0.item_overloaded)
  map.put("minus_one", MainDrawable0.minus_one)
  map.put("optimize", MainDrawable0.optimize)
  map.put("pack_for_battle", MainDrawable0.pack_for_battle)
  map.put("plus_one", MainDrawable0.plus_one)
  map.put("spoolup_cycles", MainDrawable0.spoolup_cycles)
  map.put("window_icon", MainDrawable0.window_icon)
}

/**
 * Extension getters on Res.drawable return the cached MainDrawable0 instance instead of calling
 * init_ again, so repeated reads do not allocate new resources.
 */
internal val Res.drawable.add_to_cargo: DrawableResource
  get() = MainDrawable0.add_to_cargo

/**
 * Each init_ function builds a resource with the id drawable:<name> and a single ResourceItem with
 * an empty qualifier set, so this file is the only variant of the image. The path uses the same
 * composeResources/ixlavik.generated.resources/ prefix that Res.readBytes and Res.getUri prepend,
 * so Res.readBytes("drawable/add_to_cargo.xml") reads this same file.
 */
@OptIn(InternalResourceApi::class)
internal fun init_add_to_cargo(): DrawableResource =   DrawableResource(
  "drawable:add_to_cargo",
    setOf(
      ResourceItem(setOf(), "composeResources/ixlavik.generated.resources/drawable/add_to_cargo.xml", -1, -1),
    ),
  )

internal val Res.drawable.copy_with_options: DrawableResource
  get() = MainDrawable0.copy_with_options

@OptIn(InternalResourceApi::class)
internal fun init_copy_with_options(): DrawableResource =   DrawableResource(
  "drawable:copy_with_options",
    setOf(
      ResourceItem(setOf(), "composeResources/ixlavik.generated.resources/drawable/copy_with_options.xml", -1, -1),
    ),
  )

internal val Res.drawable.delete: DrawableResource
  get() = MainDrawable0.delete

@OptIn(InternalResourceApi::class)
internal fun init_delete(): DrawableResource =   DrawableResource(
  "drawable:delete",
    setOf(
      ResourceItem(setOf(), "composeResources/ixlavik.generated.resources/drawable/delete.xml", -1, -1),
    ),
  )

internal val Res.drawable.duplicate: DrawableResource
  get() = MainDrawable0.duplicate

@OptIn(InternalResourceApi::class)
internal fun init_duplicate(): DrawableResource =   DrawableResource(
  "drawable:duplicate",
    setOf(
      ResourceItem(setOf(), "composeResources/ixlavik.generated.resources/drawable/duplicate.xml", -1, -1),
    ),
  )

internal val Res.drawable.item_active: DrawableResource
  get() = MainDrawable0.item_active

@OptIn(InternalResourceApi::class)
internal fun init_item_active(): DrawableResource =   DrawableResource(
  "drawable:item_active",
    setOf(
      ResourceItem(setOf(), "composeResources/ixlavik.generated.resources/drawable/item_active.xml", -1, -1),
    ),
  )

internal val Res.drawable.item_offline: DrawableResource
  get() = MainDrawable0.item_offline

@OptIn(InternalResourceApi::class)
internal fun init_item_offline(): DrawableResource =   DrawableResource(
  "drawable:item_offline",
    setOf(
      ResourceItem(setOf(), "composeResources/ixlavik.generated.resources/drawable/item_offline.xml", -1, -1),
    ),
  )

internal val Res.drawable.item_online: DrawableResource
  get() = MainDrawable0.item_online

@OptIn(InternalResourceApi::class)
internal fun init_item_online(): DrawableResource =   DrawableResource(
  "drawable:item_online",
    setOf(
      ResourceItem(setOf(), "composeResources/ixlavik.generated.resources/drawable/item_online.xml", -1, -1),
    ),
  )

internal val Res.drawable.item_overloaded: DrawableResource
  get() = MainDrawable0.item_overloaded

@OptIn(InternalResourceApi::class)
internal fun init_item_overloaded(): DrawableResource =   DrawableResource(
  "drawable:item_overloaded",
    setOf(
      ResourceItem(setOf(), "composeResources/ixlavik.generated.resources/drawable/item_overloaded.xml", -1, -1),
    ),
  )

internal val Res.drawable.minus_one: DrawableResource
  get() = MainDrawable0.minus_one

@OptIn(InternalResourceApi::class)
internal fun init_minus_one(): DrawableResource =   DrawableResource(
  "drawable:minus_one",
    setOf(
      ResourceItem(setOf(), "composeResources/ixlavik.generated.resources/drawable/minus_one.xml", -1, -1),
    ),
  )

internal val Res.drawable.optimize: DrawableResource
  get() = MainDrawable0.optimize

@OptIn(InternalResourceApi::class)
internal fun init_optimize(): DrawableResource =   DrawableResource(
  "drawable:optimize",
    setOf(
      ResourceItem(setOf(), "composeResources/ixlavik.generated.resources/drawable/optimize.xml", -1, -1),
    ),
  )

internal val Res.drawable.pack_for_battle: DrawableResource
  get() = MainDrawable0.pack_for_battle

@OptIn(InternalResourceApi::class)
internal fun init_pack_for_battle(): DrawableResource =   DrawableResource(
  "drawable:pack_for_battle",
    setOf(
      ResourceItem(setOf(), "composeResources/ixlavik.generated.resources/drawable/pack_for_battle.xml", -1, -1),
    ),
  )

internal val Res.drawable.plus_one: DrawableResource
  get() = MainDrawable0.plus_one

@OptIn(InternalResourceApi::class)
internal fun init_plus_one(): DrawableResource =   DrawableResource(
  "drawable:plus_one",
    setOf(
      ResourceItem(setOf(), "composeResources/ixlavik.generated.resources/drawable/plus_one.xml", -1, -1),
    ),
  )

internal val Res.drawable.spoolup_cycles: DrawableResource
  get() = MainDrawable0.spoolup_cycles

@OptIn(InternalResourceApi::class)
internal fun init_spoolup_cycles(): DrawableResource =   DrawableResource(
  "drawable:spoolup_cycles",
    setOf(
      ResourceItem(setOf(), "composeResources/ixlavik.generated.resources/drawable/spoolup_cycles.xml", -1, -1),
    ),
  )

internal val Res.drawable.window_icon: DrawableResource
  get() = MainDrawable0.window_icon

/**
 * Unlike the other images, the window icon's single item points to a .png file rather than an .xml
 * file, while its id and map key stay window_icon.
 */
@OptIn(InternalResourceApi::class)
internal fun init_window_icon(): DrawableResource =   DrawableResource(
  "drawable:window_icon",
    setOf(
      ResourceItem(setOf(), "composeResources/ixlavik.generated.resources/drawable/window_icon.png", -1, -1),
    ),
  )
