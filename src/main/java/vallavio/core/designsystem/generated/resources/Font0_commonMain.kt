/*
 * Declares four lazily built font resources on Res.font, each naming one file in this module's
 * composeResources font folder. The collector function at the end puts all four into a caller's
 * map, which is how the lazily filled allFontResources map is populated.
 */
package vallavio.core.designsystem.generated.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * Shared path prefix; each item's path adds "font/" and a file name to it, for example
 * "${MD}font/README.md".
 */
private const val MD: String = "composeResources/vallavio.core.designsystem.generated.resources/"

@OptIn(InternalResourceApi::class)
@delegate:ResourceContentHash(-1530462959)
val Res.font.OFL_ShipporiMincho: FontResource by lazy {
      // The empty qualifier set gives a single item with no configuration-specific variants.
      FontResource("font:OFL_ShipporiMincho", setOf(
        ResourceItem(setOf(), "${MD}font/OFL-ShipporiMincho.txt", -1, -1),
      ))
    }

@OptIn(InternalResourceApi::class)
@delegate:ResourceContentHash(571564673)
val Res.font.README: FontResource by lazy {
      FontResource("font:README", setOf(
        ResourceItem(setOf(), "${MD}font/README.md", -1, -1),
      ))
    }

@OptIn(InternalResourceApi::class)
@delegate:ResourceContentHash(-1066795467)
val Res.font.shippori_mincho_medium: FontResource by lazy {
      FontResource("font:shippori_mincho_medium", setOf(
        ResourceItem(setOf(), "${MD}font/shippori_mincho_medium.ttf", -1, -1),
      ))
    }

@OptIn(InternalResourceApi::class)
@delegate:ResourceContentHash(1528506985)
val Res.font.shippori_mincho_regular: FontResource by lazy {
      FontResource("font:shippori_mincho_regular", setOf(
        ResourceItem(setOf(), "${MD}font/shippori_mincho_regular.ttf", -1, -1),
      ))
    }

@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  // Map keys are the property names, without the "font:" prefix that the resource ids carry.
  map.put("OFL_ShipporiMincho", Res.font.OFL_ShipporiMincho)
  map.put("README", Res.font.README)
  map.put("shippori_mincho_medium", Res.font.shippori_mincho_medium)
  map.put("shippori_mincho_regular", Res.font.shippori_mincho_regular)
}
