package vallavio.feature.home.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * This prefix must match the one Res.readBytes and Res.getUri prepend, or the paths will point at
 * different files.
 */
private const val MD: String = "composeResources/vallavio.feature.home.generated.resources/"

@OptIn(InternalResourceApi::class)
@delegate:ResourceContentHash(-1521079184)
internal val Res.string.notification_dismiss: StringResource by lazy {
      StringResource("string:notification_dismiss", "notification_dismiss", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10, 40),
      ))
    }

@OptIn(InternalResourceApi::class)
@delegate:ResourceContentHash(-754655578)
internal val Res.string.update_banner_download: StringResource by lazy {
      StringResource("string:update_banner_download", "update_banner_download", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 51, 42),
      ))
    }

/**
 * Each key must be the accessor name, for example "notification_dismiss" for Res.string.notification_dismiss. A repeated key
 * would silently replace the earlier entry.
 */
@InternalResourceApi
internal fun _collectCommonMainString0Resources(map: MutableMap<String, StringResource>) {
  map.put("notification_dismiss", Res.string.notification_dismiss)
  map.put("update_banner_download", Res.string.update_banner_download)
}
