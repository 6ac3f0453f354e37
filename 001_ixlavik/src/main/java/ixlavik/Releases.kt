/*
 * Fetches a JSON release manifest over HTTP and wraps the parsed object in IxlavikReleases,
 * returning any failure as a message string instead of throwing. The composable variant runs that
 * blocking call on the IO dispatcher and exposes it as Compose state. Release entries are looked
 * up by each ReleaseType's id.
 */
package ixlavik

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState

import java.io.IOException
import java.text.DateFormat
import java.text.SimpleDateFormat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

import okhttp3.OkHttpClient
import okhttp3.Request

import ixlavik.utils.ValueOrError

val IXLAVIK_RELEASE_DATE_FORMAT: DateFormat = SimpleDateFormat.getDateInstance()

/**
 * Yields null when the key is absent; kotlinx's jsonObject throws if the key maps to something
 * other than an object.
 */
fun JsonObject.releaseInfo(type: ReleaseType) = get(type.id)?.jsonObject?.let(::ReleaseInfo)

fun loadLatestIxlavikReleases(): ValueOrError<IxlavikReleases, String> {
    try {
        // The ixlavik.releasesUrl system property, when set, replaces the default manifest URL.
        OkHttpClient().newCall(
            Request.Builder().url(System.getProperty("ixlavik.releasesUrl") ?: "https://ixlavik.pro/releases.json").build()
        ).execute().use { response ->
            val body = response.body
            if (response.code != 200) {
                throw IOException("Response code ${response.code}")
            }
            else if (body == null) {
                throw IOException("Missing response body")
            }
            else {
                return ValueOrError.success(
                    IxlavikReleases(Json.parseToJsonElement(body.string()) as JsonObject)
                )
            }
        }
    }
    catch (e: Exception) {
        // Every exception lands here, including a top-level JSON value that is not an object and
        // fails the cast.
        return ValueOrError.failure("Error retrieving latest version information:\n" + e.message)
    }
}

@Composable
fun loadLatestIxlavikReleasesAsState(): State<ValueOrError<IxlavikReleases, String>?> {
    // The state starts as null, so callers can show a loading state until the fetch result
    // replaces it.
    return produceState<ValueOrError<IxlavikReleases, String>?>(null) {
        value = withContext(Dispatchers.IO) {
            loadLatestIxlavikReleases()
        }
    }
}
