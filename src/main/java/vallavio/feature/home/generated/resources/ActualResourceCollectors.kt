/*
 * Builds name-keyed maps of this module's resources on first access and exposes them as internal
 * extension properties on Res. Only the string map gets entries, which
 * _collectCommonMainString0Resources adds to a mutable map. The drawable, string array, plural and
 * font maps are always empty.
 */
package vallavio.feature.home.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * Each lazy block runs once, on the first read of the property that delegates to it, and later
 * reads return that same map.
 */
private val allDrawableResourcesLazy: Lazy<Map<String, DrawableResource>> = lazy { mapOf(
  ) }
@InternalResourceApi internal val Res.allDrawableResources: Map<String, DrawableResource> by allDrawableResourcesLazy
@OptIn(InternalResourceApi::class)
private val allStringResourcesLazy: Lazy<Map<String, StringResource>> = lazy { mutableMapOf<String, StringResource>().apply {
  _collectCommonMainString0Resources(this)
  } }
@InternalResourceApi internal val Res.allStringResources: Map<String, StringResource> by allStringResourcesLazy
private val allStringArrayResourcesLazy: Lazy<Map<String, StringArrayResource>> = lazy { mapOf(
  ) }
@InternalResourceApi internal val Res.allStringArrayResources: Map<String, StringArrayResource> by allStringArrayResourcesLazy
private val allPluralStringResourcesLazy: Lazy<Map<String, PluralStringResource>> = lazy { mapOf(
  ) }
@InternalResourceApi internal val Res.allPluralStringResources: Map<String, PluralStringResource> by allPluralStringResourcesLazy
private val allFontResourcesLazy: Lazy<Map<String, FontResource>> = lazy { mapOf(
  ) }
@InternalResourceApi internal val Res.allFontResources: Map<String, FontResource> by allFontResourcesLazy
