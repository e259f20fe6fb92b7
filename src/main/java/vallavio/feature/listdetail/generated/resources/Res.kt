/*
 * Resolves this feature's resource files by prefixing each path with a fixed composeResources
 * folder. A suspending call then reads the file's bytes, or a plain call returns its URI. The
 * nested drawable, string, array, plurals and font objects are empty here.
 */
package vallavio.feature.listdetail.generated.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(InternalResourceApi::class)
public object Res {
  /**
   * The path is joined to the prefix as given, with no normalisation, so it must be relative to
   * that folder.
   */
  @OptIn(ExperimentalResourceApi::class)
  public suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/vallavio.feature.listdetail.generated.resources/" + path)

  public fun getUri(path: String): String =
      getResourceUri("composeResources/vallavio.feature.listdetail.generated.resources/" + path)

  public object drawable

  public object string

  public object array

  public object plurals

  public object font
}
