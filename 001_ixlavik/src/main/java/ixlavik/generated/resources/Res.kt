package ixlavik.generated.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

/**
 * Every path given to readBytes or getUri is prefixed with the package's composeResources folder,
 * so callers pass paths relative to that folder, such as "drawable/delete.xml".
 */
@OptIn(InternalResourceApi::class)
internal object Res {
  /**
   * Reads bytes from a file in the 'composeResources' directory at the given path
   */
  @ExperimentalResourceApi
  suspend fun readBytes(path: String): ByteArray =
    readResourceBytes("composeResources/ixlavik.generated.resources/" + path)

  /**
   * Gets a URI from a file in the 'composeResources' directory at the given path
   */
  @ExperimentalResourceApi
  fun getUri(path: String): String =
    getResourceUri("composeResources/ixlavik.generated.resources/" + path)

  /**
   * Empty marker objects that extension properties hang accessors on, as in Res.drawable.delete.
   */
  object drawable
  object string
  object array
  object plurals
  object font
}
