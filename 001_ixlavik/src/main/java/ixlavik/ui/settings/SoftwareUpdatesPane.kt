/*
 * Software update settings pane: a notification switch, a choice of release lane, and the latest
 * release, loaded asynchronously. The loaded state is null while loading, then either a success
 * with releases or an error. `LatestRelease` first stores the fetched version codes into the
 * release settings. It then asks those settings for the newest release the user can upgrade to,
 * and offers to skip or un-skip that version.
 */
package ixlavik.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ixlavik.IXLAVIK_RELEASE_DATE_FORMAT
import ixlavik.IxlavikContext
import ixlavik.IxlavikReleases
import ixlavik.IxlavikSettings
import ixlavik.ReleaseType
import ixlavik.loadLatestIxlavikReleasesAsState
import ixlavik.ui.widgets.RadioButtonWithText
import ixlavik.ui.widgets.SwitchWithText

@Composable
internal fun SoftwareUpdatesPane() {
    val releaseSettings = IxlavikContext.settings.ixlavikReleases
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        SwitchWithText(
            text = "Notify about new releases",
            detailedText = "Tell me when a newer version of Ixlavik is out",
            checked = releaseSettings.notifyOnNewRelease,
            onCheckChange = { releaseSettings.notifyOnNewRelease = it },
            modifier = Modifier.fillMaxWidth(),
        )
        SectionTitle("Releases to get")
        // There is one radio button per `ReleaseType`. The `when` has no `else`, so every release
        // type needs its own label here.
        for (releaseType in ReleaseType.entries) {
            RadioButtonWithText(
                text = when (releaseType) {
                    ReleaseType.Stable -> "Stable releases only"
                    ReleaseType.Beta -> "Beta and stable releases"
                },
                selected = releaseSettings.upgradeLane == releaseType,
                onClick = { releaseSettings.upgradeLane = releaseType },
            )
        }
        SectionTitle("Latest release")
        val releases by loadLatestIxlavikReleasesAsState()
        // The delegated state is copied into a local so the `when` branches can smart-cast it.
        val result = releases
        when {
            // Null means the load has not finished yet.
            result == null -> Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                Text("Checking for new releases…", Modifier.padding(start = 8.dp))
            }
            // A successful result is taken to carry a value.
            result.isSuccess -> LatestRelease(result.value!!, releaseSettings)
            else -> Text(result.error ?: "", color = MaterialTheme.colors.error)
        }
    }
}

@Composable
private fun LatestRelease(releases: IxlavikReleases, releaseSettings: IxlavikSettings.IxlavikReleasesSettings) {
    // Runs once per distinct `releases` value rather than on every recomposition. It must run
    // before the lookup below, which reads the stored codes.
    remember(releases) { releaseSettings.updateReleaseVersionCodes(releases) }
    // With no upgradeable release, this shows a message and returns early from the composable.
    val (releaseType, versionCode) = releaseSettings.latestUpgradeableReleaseTypeAndVersionCode() ?: run {
        Text("There is no release of this kind yet")
        return
    }
    Text("${releaseType.name} release, version $versionCode")
    // The date line is left out when that release type is missing or has no date.
    releases[releaseType]?.date?.let { Text("Released ${IXLAVIK_RELEASE_DATE_FORMAT.format(it)}") }
    // The check is inclusive: with 120 skipped, release 120 shows as skipped, while 121 offers the
    // skip button.
    if (versionCode <= releaseSettings.latestSkippedVersionCode) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Skipped; you won't be notified about it")
            TextButton(onClick = releaseSettings::resetLatestSkippedVersionCode) { Text("Don't Skip") }
        }
    } else {
        TextButton(onClick = { releaseSettings.latestSkippedVersionCode = versionCode }) { Text("Skip This Version") }
    }
}
