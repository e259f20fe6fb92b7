package vallavio.core.designsystem.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
Map of all file-based resources defined in the common resource source set.
 */
public val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
  // Built on first access only. No drawables are registered, so this map stays empty and any
  // lookup by name returns null.
  mutableMapOf<String, DrawableResource>()
}


/**
Map of all string-based resources defined in the common resource source set.
 */
public val Res.allStringResources: Map<String, StringResource> by lazy {
  mutableMapOf<String, StringResource>()
}


/**
Map of all string array-based resources defined in the common resource source set.
 */
public val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy {
  mutableMapOf<String, StringArrayResource>()
}


/**
Map of all plural string-based resources defined in the common resource source set.
 */
public val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy {
  mutableMapOf<String, PluralStringResource>()
}


/**
Map of all font-based resources defined in the common resource source set.
 */
@OptIn(InternalResourceApi::class)
public val Res.allFontResources: Map<String, FontResource> by lazy {
  // Font keys are the bare accessor names, without the "font:" prefix that each FontResource id
  // carries.
  mutableMapOf<String, FontResource>().apply {
    // Calling this forces every font accessor's lazy value, so the map holds the same instances
    // the accessors return.
    _collectCommonMainFont0Resources(this)
  }
}
