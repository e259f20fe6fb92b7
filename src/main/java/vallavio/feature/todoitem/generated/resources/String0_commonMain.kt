package vallavio.feature.todoitem.generated.resources

import kotlin.String
import kotlin.collections.MutableMap
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * This prefix must match the one Res.readBytes and Res.getUri prepend, or the paths will point at
 * different files.
 */
private const val MD: String = "composeResources/vallavio.feature.todoitem.generated.resources/"

@OptIn(InternalResourceApi::class)
val Res.string.edit_discard_confirm: StringResource by lazy {
      StringResource("string:edit_discard_confirm", "edit_discard_confirm", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10, 40),
      ))
    }

@OptIn(InternalResourceApi::class)
val Res.string.edit_discard_keep: StringResource by lazy {
      StringResource("string:edit_discard_keep", "edit_discard_keep", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 51, 41),
      ))
    }

@OptIn(InternalResourceApi::class)
val Res.string.edit_discard_message: StringResource by lazy {
      StringResource("string:edit_discard_message", "edit_discard_message", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 93, 92),
      ))
    }

@OptIn(InternalResourceApi::class)
val Res.string.edit_discard_title: StringResource by lazy {
      StringResource("string:edit_discard_title", "edit_discard_title", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 186, 50),
      ))
    }

/**
 * Each key must be the accessor name, for example "edit_discard_title" for
 * Res.string.edit_discard_title. A repeated key would silently replace the earlier entry.
 */
@InternalResourceApi
internal fun _collectCommonMainString0Resources(map: MutableMap<String, StringResource>) {
  map.put("edit_discard_confirm", Res.string.edit_discard_confirm)
  map.put("edit_discard_keep", Res.string.edit_discard_keep)
  map.put("edit_discard_message", Res.string.edit_discard_message)
  map.put("edit_discard_title", Res.string.edit_discard_title)
}
