/*
 * Holds one lazily created DrawableResource per drawable image, calling its init_ function on
 * first access and returning the same instance afterwards; both the Res.drawable getters and the
 * lookup-table collector read these properties.
 */
package ixlavik.generated.resources

import org.jetbrains.compose.resources.DrawableResource

/**
 * Kotlin's default lazy is synchronized, so concurrent first reads still build each resource only
 * once.
 */
internal object MainDrawable0 {
  val add_to_cargo: DrawableResource by lazy { init_add_to_cargo() }

  val copy_with_options: DrawableResource by lazy { init_copy_with_options() }

  val delete: DrawableResource by lazy { init_delete() }

  val duplicate: DrawableResource by lazy { init_duplicate() }

  val item_active: DrawableResource by lazy { init_item_active() }

  val item_offline: DrawableResource by lazy { init_item_offline() }

  val item_online: DrawableResource by lazy { init_item_online() }

  val item_overloaded: DrawableResource by lazy { init_item_overloaded() }

  val minus_one: DrawableResource by lazy { init_minus_one() }

  val optimize: DrawableResource by lazy { init_optimize() }

  val pack_for_battle: DrawableResource by lazy { init_pack_for_battle() }

  val plus_one: DrawableResource by lazy { init_plus_one() }

  val spoolup_cycles: DrawableResource by lazy { init_spoolup_cycles() }

  val window_icon: DrawableResource by lazy { init_window_icon() }
}
