/*
 * Gathers every icon the UI draws into a single object so screens ask for an icon by meaning
 * rather than by asset. Material glyphs come from IxlavikTheme.iconStyle, or autoMirroredIconStyle
 * for directional ones. Custom drawables are loaded from the generated Res through vectorResource,
 * and EVE item types and market groups go through EveResourceImage. The module, drone and item
 * state icons all end in ItemStateIconImpl, which pairs a state drawable with a fixed tint and a
 * spoken description. Most action icons go through the private two-argument Icon, so they carry no
 * content description.
 */
package ixlavik.ui

import androidx.compose.foundation.layout.height
import androidx.compose.material.Icon
import androidx.compose.material.icons.automirrored.outlined.Input
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.BrowserUpdated
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.ContentCut
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material.icons.outlined.Contrast
import androidx.compose.material.icons.outlined.Copyright
import androidx.compose.material.icons.outlined.DoneAll
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.material.icons.outlined.FileOpen
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.LinkOff
import androidx.compose.material.icons.outlined.Looks5
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.ModeEdit
import androidx.compose.material.icons.outlined.Money
import androidx.compose.material.icons.outlined.MoveDown
import androidx.compose.material.icons.outlined.MoveUp
import androidx.compose.material.icons.outlined.NewLabel
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.QueryStats
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material.icons.outlined.RemoveDone
import androidx.compose.material.icons.outlined.Rocket
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.SentimentDissatisfied
import androidx.compose.material.icons.outlined.SentimentNeutral
import androidx.compose.material.icons.outlined.SentimentSatisfied
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material.icons.outlined.SyncAlt
import androidx.compose.material.icons.outlined.Tag
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.vectorResource

import eve.data.EveItemType
import eve.data.MarketGroup

import ixlavik.AnalyticsConsent
import ixlavik.IxlavikContext
import ixlavik.fitting.Module
import ixlavik.generated.resources.Res
import ixlavik.generated.resources.add_to_cargo
import ixlavik.generated.resources.copy_with_options
import ixlavik.generated.resources.delete
import ixlavik.generated.resources.duplicate
import ixlavik.generated.resources.item_active
import ixlavik.generated.resources.item_offline
import ixlavik.generated.resources.item_online
import ixlavik.generated.resources.item_overloaded
import ixlavik.generated.resources.minus_one
import ixlavik.generated.resources.optimize
import ixlavik.generated.resources.pack_for_battle
import ixlavik.generated.resources.plus_one
import ixlavik.generated.resources.spoolup_cycles

/**
 * Stateless holder: each member either emits one icon in the current composition or, for
 * MenuImageVector, exposes a vector, so they can be called in any order.
 */
object Icons {

    /**
     * Draws nothing at all when the type has no icon, so callers that need a fixed-size slot must
     * reserve the space themselves.
     */
    @Composable
    fun EveItemType(itemType: EveItemType, modifier: Modifier = Modifier) {
        if (itemType.hasIcon) {
            // The item name doubles as the content description. Rendered images, as opposed to
            // plain icons, get the theme's eveTypeRenderingClip shape.
            EveResourceImage(
                itemType,
                itemType.name,
                if (itemType.isIconRendering) modifier.clip(IxlavikTheme.eveTypeRenderingClip)
                else modifier
            )
        }
    }

    /**
     * Like EveItemType, but market group images are never clipped, and nothing is drawn when
     * hasIcon is false.
     */
    @Composable
    fun MarketGroup(marketGroup: MarketGroup, modifier: Modifier = Modifier) {
        if (marketGroup.hasIcon) {
            EveResourceImage(marketGroup, marketGroup.name, modifier)
        }
    }

    /**
     * Material icons go through IxlavikTheme.iconStyle, so switching the style there changes
     * them all at once.
     */
    @Composable
    fun Copy() = Icon(IxlavikTheme.iconStyle.ContentCopy)

    /**
     * Custom drawable rather than a Material glyph, so it stays the same when
     * IxlavikTheme.iconStyle is switched; the same holds for every vectorResource icon below.
     */
    @Composable
    fun CopyWithOptions() = Icon(
        vectorResource(Res.drawable.copy_with_options)
    )

    @Composable
    fun Paste() = Icon(IxlavikTheme.iconStyle.ContentPaste)

    @Composable
    fun Cut() = Icon(IxlavikTheme.iconStyle.ContentCut)

    @Composable
    fun Duplicate() = Icon(
        vectorResource(Res.drawable.duplicate)
    )

    @Composable
    fun Delete(modifier: Modifier = Modifier) = Icon(
        vectorResource(Res.drawable.delete),
        modifier,
    )

    @Composable
    fun Edit(modifier: Modifier = Modifier) = Icon(IxlavikTheme.iconStyle.Edit, modifier)

    @Composable
    fun Hashtag() = Icon(IxlavikTheme.iconStyle.Tag)

    @Composable
    fun Share(modifier: Modifier = Modifier) = Icon(IxlavikTheme.iconStyle.IosShare, modifier)

    @Composable
    fun OpenInNew() = Icon(IxlavikTheme.autoMirroredIconStyle.OpenInNew)

    @Composable
    fun ImportFromFile() = Icon(IxlavikTheme.iconStyle.FileOpen)

    @Composable
    fun ImportFromPyfa() = Icon(IxlavikTheme.iconStyle.Rocket)

    @Composable
    fun PlusOne() = Icon(vectorResource(Res.drawable.plus_one))

    @Composable
    fun MinusOne() = Icon(vectorResource(Res.drawable.minus_one))

    @Composable
    fun AddToCargo() = Icon(vectorResource(Res.drawable.add_to_cargo))

    @Composable
    fun PackForBattle() = Icon(vectorResource(Res.drawable.pack_for_battle))

    @Composable
    fun EditMutation() = Icon(IxlavikTheme.iconStyle.ModeEdit)

    @Composable
    fun RevertMutation() = Icon(IxlavikTheme.autoMirroredIconStyle.Undo)

    /**
     * Takes a modifier, unlike PlusOne or MinusOne, so callers can size or position it inline.
     */
    @Composable
    fun SpoolupCycles(modifier: Modifier = Modifier) = Icon(
        vectorResource(Res.drawable.spoolup_cycles),
        modifier,
    )

    @Composable
    fun EnableAll() = Icon(IxlavikTheme.iconStyle.DoneAll)

    @Composable
    fun DisableAll() = Icon(IxlavikTheme.iconStyle.RemoveDone)

    /**
     * Maps each of the four Module.State values to its own tinted icon, one state per branch.
     */
    @Composable
    fun ModuleState(state: Module.State, modifier: Modifier = Modifier) {
        when (state) {
            Module.State.OFFLINE -> OfflineItem(modifier)
            Module.State.ONLINE -> OnlineItem(modifier)
            Module.State.ACTIVE -> ActiveItem(modifier)
            Module.State.OVERLOADED -> OverloadedItem(modifier)
        }
    }

    /**
     * Drone groups only show two states here: inactive is drawn with the online icon, never the
     * offline one.
     */
    @Composable
    fun DroneGroupState(isActive: Boolean, modifier: Modifier = Modifier) {
        if (isActive) {
            ActiveItem(modifier)
        } else {
            OnlineItem(modifier)
        }
    }

    /**
     * Enabled maps to the active icon and disabled to offline, skipping the online icon entirely.
     */
    @Composable
    fun ItemEnabledState(enabled: Boolean, modifier: Modifier = Modifier) {
        if (enabled) {
            ActiveItem(modifier)
        } else {
            OfflineItem(modifier)
        }
    }

    /**
     * Color(Int, Int, Int) takes red, green and blue from 0 to 255 with full alpha. This
     * red-orange marks the offline state.
     */
    @Composable
    fun OfflineItem(modifier: Modifier = Modifier) {
        ItemStateIconImpl(
            Res.drawable.item_offline,
            "Module is offline",
            Color(209, 66, 44),
            modifier
        )
    }

    /**
     * A muted yellow marks a module that is online but not active.
     */
    @Composable
    fun OnlineItem(modifier: Modifier = Modifier) {
        ItemStateIconImpl(
            Res.drawable.item_online,
            "Module is online",
            Color(180, 170, 80),
            modifier
        )
    }

    /**
     * Pure-leaning green (0, 170, 0) marks the active state.
     */
    @Composable
    fun ActiveItem(modifier: Modifier = Modifier) {
        ItemStateIconImpl(
            Res.drawable.item_active,
            "Module is active",
            Color(0, 170, 0),
            modifier
        )
    }

    /**
     * Orange, close to the offline red but lighter, marks overload.
     */
    @Composable
    fun OverloadedItem(modifier: Modifier = Modifier) {
        ItemStateIconImpl(
            Res.drawable.item_overloaded,
            "Module is overloaded",
            Color(219, 115, 76),
            modifier
        )
    }

    /**
     * Unlike the action icons, this one lets the caller supply a content description; it defaults
     * to null, which makes it decorative.
     */
    @Composable
    fun Info(contentDescription: String? = null, modifier: Modifier = Modifier) {
        Icon(IxlavikTheme.iconStyle.Info, contentDescription, modifier)
    }

    /**
     * Draws the same Info glyph with the same parameters as Info above.
     */
    @Composable
    fun EveItemInfo(contentDescription: String? = null, modifier: Modifier = Modifier) {
        Icon(IxlavikTheme.iconStyle.Info, contentDescription, modifier)
    }

    @Composable
    fun Search(contentDescription: String? = null, modifier: Modifier = Modifier) {
        Icon(IxlavikTheme.iconStyle.Search, contentDescription, modifier)
    }

    /**
     * Read once, when the Icons object is first initialized, rather than on each composition. It
     * holds whatever IxlavikTheme.iconStyle returned at that moment. It is exposed as an
     * ImageVector, not a composable, for callers that need a vector value.
     */
    val MenuImageVector: ImageVector = IxlavikTheme.iconStyle.Menu

    @Composable
    fun Settings(contentDescription: String? = null, modifier: Modifier = Modifier) {
        Icon(IxlavikTheme.iconStyle.Settings, contentDescription, modifier)
    }

    @Composable
    fun Market(contentDescription: String? = null, modifier: Modifier = Modifier) {
        Icon(IxlavikTheme.iconStyle.Storefront, contentDescription, modifier)
    }

    @Composable
    fun Graphs(contentDescription: String? = null, modifier: Modifier = Modifier) {
        Icon(IxlavikTheme.iconStyle.QueryStats, contentDescription, modifier)
    }

    /**
     * Height is fixed from IxlavikTheme.sizes.defaultSkillSetIcon so the star lines up with the
     * text it sits beside; no description is given.
     */
    @Composable
    fun DefaultSkillSet(modifier: Modifier = Modifier) {
        Icon(
            IxlavikTheme.iconStyle.Star,
            null,
            modifier.height(IxlavikTheme.sizes.defaultSkillSetIcon),
        )
    }

    @Composable
    fun MoveUp() = Icon(IxlavikTheme.iconStyle.MoveUp)

    @Composable
    fun MoveDown() = Icon(IxlavikTheme.iconStyle.MoveDown)

    @Composable
    fun Add() = Icon(IxlavikTheme.iconStyle.Add)

    @Composable
    fun Remove() = Icon(IxlavikTheme.iconStyle.Remove)

    @Composable
    fun ApplyCrossFitFriendlyEffects() = Icon(IxlavikTheme.iconStyle.SyncAlt)

    @Composable
    fun Cancel(modifier: Modifier = Modifier) = Icon(IxlavikTheme.iconStyle.Cancel, modifier)

    @Composable
    fun Close(modifier: Modifier = Modifier) = Icon(IxlavikTheme.iconStyle.Close, modifier)

    /**
     * Modifier has no default here, so every caller must pass one. A linked chain means grouped
     * and a broken link means ungrouped.
     */
    @Composable
    fun Grouped(grouped: Boolean, modifier: Modifier) = Icon(
        if (grouped) {
            IxlavikTheme.iconStyle.Link
        } else {
            IxlavikTheme.iconStyle.LinkOff
        },
        modifier,
    )

    /**
     * The down arrow comes from the plain style because vertical arrows need no mirroring. The
     * right arrow comes from the auto-mirrored style so it points left in right-to-left layouts.
     * The description reports the current state, not the action a tap would perform.
     */
    @Composable
    fun TreeListExpandCollapse(expanded: Boolean, modifier: Modifier) {
        Icon(
            if (expanded) {
                IxlavikTheme.iconStyle.KeyboardArrowDown
            } else {
                IxlavikTheme.autoMirroredIconStyle.KeyboardArrowRight
            },
            if (expanded) "Expanded" else "Collapsed",
            modifier
        )
    }

    @Composable
    fun Tournaments(modifier: Modifier = Modifier) = Icon(
        IxlavikTheme.iconStyle.EmojiEvents,
        modifier
    )

    /**
     * One of the few action icons that carries a fixed content description.
     */
    @Composable
    fun Prices(modifier: Modifier = Modifier) = Icon(
        IxlavikTheme.iconStyle.Money,
        "Prices",
        modifier
    )

    /**
     * Input is an auto-mirrored glyph, so its arrow flips in right-to-left layouts.
     */
    @Composable
    fun LoadCharges() = Icon(IxlavikTheme.autoMirroredIconStyle.Input)

    /**
     * The tint is taken from the theme's base warningContent color instead of the surrounding
     * content color, so the icon keeps its warning color on any background.
     */
    @Composable
    fun Warning(modifier: Modifier = Modifier) = Icon(
        IxlavikTheme.iconStyle.Warning,
        null,
        modifier,
        tint = IxlavikTheme.colors.base().warningContent
    )

    /**
     * Same pattern as Warning, using successContent for the tint.
     */
    @Composable
    fun OkCheckmark(modifier: Modifier = Modifier) {
        Icon(
            IxlavikTheme.iconStyle.Check,
            null,
            modifier,
            tint = IxlavikTheme.colors.base().successContent
        )
    }

    /* Settings page tabs */
    @Composable
    fun AppearanceSettings(modifier: Modifier = Modifier) {
        Icon(
            IxlavikTheme.iconStyle.Contrast,
            "Appearance",
            modifier,
        )
    }

    @Composable
    fun SkillSetSettings(modifier: Modifier = Modifier) {
        Icon(
            IxlavikTheme.iconStyle.Looks5,
            "Skill Sets",
            modifier,
        )
    }

    /**
     * The face is chosen from the consent setting read during composition: Yes is satisfied, No is
     * dissatisfied and Undecided is neutral. All three outcomes share the one description.
     */
    @Composable
    fun TrackingConsent(modifier: Modifier = Modifier) {
        Icon(
            when (IxlavikContext.settings.analytics.consent) {
                AnalyticsConsent.Yes -> IxlavikTheme.iconStyle.SentimentSatisfied
                AnalyticsConsent.No -> IxlavikTheme.iconStyle.SentimentDissatisfied
                AnalyticsConsent.Undecided -> IxlavikTheme.iconStyle.SentimentNeutral
            },
            "Tracking Consent",
            modifier,
        )
    }

    @Composable
    fun SoftwareUpdates(modifier: Modifier = Modifier) {
        Icon(
            IxlavikTheme.iconStyle.BrowserUpdated,
            "Updates",
            modifier
        )
    }

    @Composable
    fun AboutSettings(modifier: Modifier = Modifier) {
        Icon(
            IxlavikTheme.iconStyle.Copyright,
            "About",
            modifier
        )
    }

    /**
     * Decorative only, with a null description; the caller's surrounding control must supply any
     * label.
     */
    @Composable
    fun PushPin(modifier: Modifier = Modifier) {
        Icon(IxlavikTheme.iconStyle.PushPin, null, modifier)
    }

    @Composable
    fun AddTag(modifier: Modifier = Modifier) {
        Icon(IxlavikTheme.iconStyle.NewLabel, "Add tag", modifier)
    }

    @Composable
    fun OptimizeFit() = Icon(vectorResource(Res.drawable.optimize))

    /**
     * Gives the one-argument and two-argument Icon calls in this object a null content
     * description. The three-argument call inside cannot match this two-parameter overload, so it
     * resolves to the Material Icon and does not recurse.
     */
    @Composable
    private fun Icon(imageVector: ImageVector, modifier: Modifier = Modifier) = Icon(imageVector, null, modifier)

    /**
     * The explicit tint overrides the local content color, so a state keeps its color whether it
     * sits in a list row, a menu or a selected item.
     */
    @Composable
    private fun ItemStateIconImpl(resource: DrawableResource, contentDescription: String, color: Color, modifier: Modifier) =
        Icon(vectorResource(resource), contentDescription, modifier, tint = color)
}
