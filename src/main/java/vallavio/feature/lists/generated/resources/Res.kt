@file:OptIn(
    org.jetbrains.compose.resources.InternalResourceApi::class,
    org.jetbrains.compose.resources.ExperimentalResourceApi::class,
)

package vallavio.feature.lists.generated.resources

import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

public object Res {
  /**
   * The path is appended after the slash with no check, so it must be relative. For example,
   * "a.png" becomes "composeResources/vallavio.feature.lists.generated.resources/a.png".
   */
  public suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/vallavio.feature.lists.generated.resources/" + path)

  public fun getUri(path: String): String =
      getResourceUri("composeResources/vallavio.feature.lists.generated.resources/" + path)

  /**
   * These objects are empty namespaces, one per resource kind.
   */
  public object drawable

  public object string

  public object array

  public object plurals

  public object font
}
