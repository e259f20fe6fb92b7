/*
 * Res groups this module's resources under empty nested objects for each kind, and resolves
 * relative paths under the module's composeResources directory for byte reads and URIs.
 */
@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)

package vallavio.composeapp.generated.resources

import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

public object Res {
  public object drawable

  public object string

  public object array

  public object plurals

  public object font

  /**
   * A path such as "files/a.txt" is appended after the module directory.
   */
  public suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/vallavio.composeapp.generated.resources/$path")

  public fun getUri(path: String): String =
      getResourceUri("composeResources/vallavio.composeapp.generated.resources/$path")
}
