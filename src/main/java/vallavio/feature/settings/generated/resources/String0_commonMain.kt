/*
 * Defines four settings strings as lazily built StringResource values, each reading one byte range
 * of the shared strings.commonMain.cvr file, plus a collector that registers them under their
 * accessor names. Each accessor builds its resource once, on first read. Reading
 * Res.allStringResources runs the collector, which reads all four accessors and so builds every
 * one.
 */
package vallavio.feature.settings.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * This prefix must match the one Res.readBytes and Res.getUri prepend, or the paths will point at
 * different files.
 */
private const val MD: String = "composeResources/vallavio.feature.settings.generated.resources/"

@OptIn(InternalResourceApi::class)
@delegate:ResourceContentHash(338097177)
internal val Res.string.action_cancel: StringResource by lazy {
      // The two numbers are the byte offset and size within the .cvr file: 10 + 29 gives 39, and
      // the next entry starts at 40, leaving one byte between entries.
      StringResource("string:action_cancel", "action_cancel", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10, 29),
      ))
    }

@OptIn(InternalResourceApi::class)
@delegate:ResourceContentHash(-478919199)
internal val Res.string.delete_account_confirm: StringResource by lazy {
      // The id is "string:" followed by the key, and the empty qualifier set gives this string a
      // single variant.
      StringResource("string:delete_account_confirm", "delete_account_confirm", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 40, 38),
      ))
    }

@OptIn(InternalResourceApi::class)
@delegate:ResourceContentHash(-467983193)
internal val Res.string.delete_account_password_label: StringResource by lazy {
      StringResource("string:delete_account_password_label", "delete_account_password_label", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 79, 49),
      ))
    }

@OptIn(InternalResourceApi::class)
@delegate:ResourceContentHash(-553713262)
internal val Res.string.delete_account_title: StringResource by lazy {
      StringResource("string:delete_account_title", "delete_account_title", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 129, 48),
      ))
    }

/**
 * Each key must be the accessor name, for example "action_cancel" for Res.string.action_cancel. A repeated key
 * would silently replace the earlier entry.
 */
@InternalResourceApi
internal fun _collectCommonMainString0Resources(map: MutableMap<String, StringResource>) {
  // Each put reads the accessor, building its lazy resource if it has not been built yet.
  map.put("action_cancel", Res.string.action_cancel)
  map.put("delete_account_confirm", Res.string.delete_account_confirm)
  map.put("delete_account_password_label", Res.string.delete_account_password_label)
  map.put("delete_account_title", Res.string.delete_account_title)
}
