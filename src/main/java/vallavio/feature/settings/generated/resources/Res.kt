/*
 * Reads this module's resource files as bytes or URIs by adding its composeResources folder before
 * a relative path. The nested objects are empty namespaces, one per resource kind.
 */
package vallavio.feature.settings.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(InternalResourceApi::class)
internal object Res {

  /**
   * For example, "a.txt" becomes
   * composeResources/vallavio.feature.settings.generated.resources/a.txt.
   */
  public suspend fun readBytes(path: String): ByteArray =
    readResourceBytes("composeResources/vallavio.feature.settings.generated.resources/" + path)

  public fun getUri(path: String): String =
    getResourceUri("composeResources/vallavio.feature.settings.generated.resources/" + path)

  internal object drawable

  internal object string

  internal object array

  internal object plurals

  internal object font
}
