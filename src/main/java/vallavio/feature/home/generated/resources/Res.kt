/*
 * Turns module-relative paths into paths under this module's composeResources folder, either to
 * read the bytes or to get a URI. It also declares nested drawable, string, array, plurals and
 * font objects that have no members here.
 */
package vallavio.feature.home.generated.resources

import androidx.compose.runtime.internal.StabilityInferred
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(ExperimentalResourceApi::class, InternalResourceApi::class)
internal object Res {
  /**
   * The path is relative to this module's resource folder. For example, "x.png" becomes
   * ".../vallavio.feature.home.generated.resources/x.png".
   */
  public suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/vallavio.feature.home.generated.resources/$path")

  /**
   * This builds the same prefixed path as readBytes but is not suspending, so one path argument
   * serves both calls.
   */
  public fun getUri(path: String): String = getResourceUri("composeResources/vallavio.feature.home.generated.resources/$path")

  @StabilityInferred(parameters = 1)
  internal object drawable

  @StabilityInferred(parameters = 1)
  internal object string

  @StabilityInferred(parameters = 1)
  internal object array

  @StabilityInferred(parameters = 1)
  internal object plurals

  @StabilityInferred(parameters = 1)
  internal object font
}
