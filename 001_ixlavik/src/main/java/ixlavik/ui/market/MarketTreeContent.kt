/*
 * Shows the market either as an expandable tree of groups and items or as a flat list of search
 * results. Search is used once the trimmed query has at least MIN_SEARCH_CHARS characters. Both
 * modes yield MarketRow values for one LazyColumn, keyed so rows keep their identity while groups
 * open and close. MarketTree indexes groups by parent and items by group once, then rebuilds the
 * visible rows from the expanded groups on each composition. Double-clicking an item, or selecting
 * it and pressing "Add to Fit", runs addMarketItem in a fitting-engine modification on a coroutine
 * and shows the returned message in the snackbar.
 */
package ixlavik.ui.market

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import eve.data.EveData
import eve.data.EveItemType
import eve.data.MarketGroup
import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.OutlinedTextField
import ixlavik.ui.localSnackbarHost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keys must be unique within the LazyColumn, and the "group " and "item " prefixes keep a group
 * and an item with the same numeric id apart. Depth sets the indentation.
 */
private sealed class MarketRow(val key: String, val depth: Int)

private class GroupRow(val group: MarketGroup, depth: Int) : MarketRow("group ${group.id}", depth)

private class ItemRow(val itemType: EveItemType, depth: Int) : MarketRow("item ${itemType.itemId}", depth)

private class MarketTree(eveData: EveData) {
    /**
     * Top-level groups sit under the null key, which is where rows() starts.
     */
    private val groupsByParentId = eveData.marketGroups.values.groupBy { it.parentId }
    /**
     * Items are sorted by name once here, so rows() lists them alphabetically without sorting on
     * each call.
     */
    private val itemsByGroup = eveData.itemTypesByMarketGroup.mapValues { (_, items) -> items.sortedBy { it.name } }

    // The rows shown: every group whose parent is expanded, and below an expanded group its subgroups, then its items
    fun rows(expanded: Collection<MarketGroup>): List<MarketRow> = buildList {
        // Depth-first walk: an expanded group is followed by its subgroups, with their own
        // expanded subtrees, and then by its items, all one level deeper. For example, with only A
        // expanded, where A holds subgroup B and item X, the rows are A(0), B(1), X(1). A group
        // that is expanded but sits under a collapsed parent stays hidden, because it is reached
        // only through that parent.
        fun addGroups(parentId: Int?, depth: Int) {
            for (group in groupsByParentId[parentId].orEmpty()) {
                add(GroupRow(group, depth))
                if (group in expanded) {
                    addGroups(group.id, depth + 1)
                    itemsByGroup[group].orEmpty().forEach { add(ItemRow(it, depth + 1)) }
                }
            }
        }
        addGroups(null, 0)
    }
}

private const val MIN_SEARCH_CHARS = 3

/**
 * Browses the market groups, or searches the market items, and adds the chosen item to [fitHandle]'s fit
 * (double-click, or "Add to Fit").
 */
@Composable
fun MarketTreeContent(fitHandle: FitHandle?, modifier: Modifier = Modifier) {
    // Indexed once for the lifetime of this composable, from the data loaded at that time.
    val tree = remember { MarketTree(IxlavikContext.eveData) }
    // Used as a set: membership decides whether a group is open, and clicking a group toggles it.
    val expanded = remember { mutableStateListOf<MarketGroup>() }
    var searchText by remember { mutableStateOf("") }
    // Null while the query is too short to search; the tree is shown then
    val searchResults by produceState<List<EveItemType>?>(null, searchText) {
        // The state restarts when searchText changes. Each search runs on Dispatchers.Default with
        // the untrimmed text, while the threshold uses the trimmed length, so "ab " does not
        // search.
        value = if (searchText.trim().length < MIN_SEARCH_CHARS) null
        else withContext(Dispatchers.Default) { IxlavikContext.autoSuggest.allMarketItems(searchText) }
    }
    var selected by remember { mutableStateOf<EveItemType?>(null) }
    val coroutineScope = rememberCoroutineScope()
    val snackbarHost = localSnackbarHost.current

    fun addToFit(itemType: EveItemType) {
        // With no fit to add to, a double-click does nothing.
        val target = fitHandle ?: return
        coroutineScope.launch {
            val fits = IxlavikContext.fits
            val fit = fits.engineFitOf(target)
            // The message text is whatever addMarketItem returns, such as the slot used or the
            // reason nothing was fitted.
            val message = fits.fittingEngine.modify { addMarketItem(fit, itemType) }
            snackbarHost.showSnackbar(message)
        }
    }

    Column(modifier.fillMaxSize().padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        IxlavikTheme.OutlinedTextField(
            value = searchText,
            onValueChange = { searchText = it },
            label = { Text("Search items") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // A local copy lets the delegated state be smart-cast below.
        val results = searchResults
        // A search with no hits shows "No matches", while a null result, meaning the query is too
        // short, falls through to the tree.
        if (results?.isEmpty() == true) {
            Text("No matches", Modifier.weight(1f))
        } else {
            // Search results are listed flat at depth 0, with no group rows.
            val rows = results?.map { ItemRow(it, 0) } ?: tree.rows(expanded)
            LazyColumn(Modifier.weight(1f)) {
                // In the group click handler, remove returns false when the group was closed, and
                // only then is it added, so one click opens or closes the group.
                items(rows, key = { it.key }) { row ->
                    when (row) {
                        is GroupRow -> MarketGroupRow(
                            group = row.group,
                            depth = row.depth,
                            expanded = row.group in expanded,
                            onClick = { if (!expanded.remove(row.group)) expanded.add(row.group) },
                        )
                        is ItemRow -> MarketItemRow(
                            itemType = row.itemType,
                            depth = row.depth,
                            selected = row.itemType == selected,
                            onClick = { selected = row.itemType },
                            onDoubleClick = { addToFit(row.itemType) },
                        )
                    }
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            CompositionLocalProvider(LocalContentAlpha provides ContentAlpha.medium) {
                Text(
                    text = if (fitHandle == null) "No fit to add items to" else "Adding to: ${fitHandle.name}",
                    style = MaterialTheme.typography.caption,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
            }
            // Both a target fit and a selection are needed, and the handler reuses the same path
            // as a double-click.
            TextButton(
                onClick = { selected?.let(::addToFit) },
                enabled = (fitHandle != null) && (selected != null),
            ) {
                Text("Add to Fit")
            }
        }
    }
}

/**
 * The same width is used for one level of indent and for the expand icon. Item rows indent by
 * depth + 1, so an item's icon lines up after its group's expand icon.
 */
private val TreeIndent = 20.dp

@Composable
private fun MarketGroupRow(group: MarketGroup, depth: Int, expanded: Boolean, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(start = TreeIndent * depth, top = 2.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icons.TreeListExpandCollapse(expanded, Modifier.size(TreeIndent))
        Icons.MarketGroup(group, Modifier.padding(horizontal = 4.dp))
        Text(group.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun MarketItemRow(
    itemType: EveItemType,
    depth: Int,
    selected: Boolean,
    onClick: () -> Unit,
    onDoubleClick: () -> Unit,
) {
    val background = if (selected) MaterialTheme.colors.primary.copy(alpha = 0.15f) else MaterialTheme.colors.surface
    Row(
        Modifier
            .fillMaxWidth()
            .background(background)
            .combinedClickable(onClick = onClick, onDoubleClick = onDoubleClick)
            .padding(start = TreeIndent * (depth + 1), top = 2.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icons.EveItemType(itemType, Modifier.padding(end = 4.dp))
        Text(itemType.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
