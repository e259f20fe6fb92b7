@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)

package vallavio.core.designsystem.generated.resources

object Res {
  public object drawable

  public object string

  public object array

  public object plurals

  public object font

  /**
   * The path is relative to this module's composeResources folder. For example, "font/README.md"
   * reads the same file as Res.font.README. The call suspends while the bytes load.
   */
  public suspend fun readBytes(path: String): kotlin.ByteArray = 
      org.jetbrains.compose.resources.readResourceBytes("composeResources/vallavio.core.designsystem.generated.resources/" + path)

  /**
   * Gets the URI String of the given [path].
   *
   * Use this function when an API requires a [String] path to a resource,
   * in other cases consider using the [readBytes] function instead.
   *
   * @param path The path of the desired file in the `composeResources` folder.
   *
   * @return The URI String for the given [path].
   */
  public fun getUri(path: String): String = 
      org.jetbrains.compose.resources.getResourceUri("composeResources/vallavio.core.designsystem.generated.resources/" + path)
}
