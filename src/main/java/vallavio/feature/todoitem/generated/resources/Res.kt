/*
 * Turns a module-relative path into a fixed composeResources prefix plus that path, then either
 * reads the resource's bytes or returns its URI.
 */
package vallavio.feature.todoitem.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.readResourceBytes
import org.jetbrains.compose.resources.getResourceUri

@OptIn(InternalResourceApi::class)
public object Res {

    /**
     * A path such as "a.png" becomes the prefix followed by "/a.png". The function suspends
     * because the read does.
     */
    public suspend fun readBytes(path: String): ByteArray =
        readResourceBytes("composeResources/vallavio.feature.todoitem.generated.resources/$path")

    public fun getUri(path: String): String =
        getResourceUri("composeResources/vallavio.feature.todoitem.generated.resources/$path")

    public object drawable

    public object string

    public object array

    public object plurals

    public object font
}
