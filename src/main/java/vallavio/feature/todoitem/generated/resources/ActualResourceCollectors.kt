/*
 * Exposes five name-keyed resource maps as extension properties on Res, each backed by a private
 * lazy map built once and then returned as the same instance on every read. The string map is
 * filled by the collector call below. The other four start empty and nothing here adds to them.
 * Default lazy initialisation is synchronized, so concurrent first reads still build each map only
 * once.
 */
package vallavio.feature.todoitem.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * Each map is created on first access and exposed only as a read-only Map; only the string map is
 * filled (from String0_commonMain.kt), so every other lookup finds nothing.
 */
private val drawableResourceMap: Map<String, DrawableResource> by lazy { mutableMapOf() }

@OptIn(InternalResourceApi::class)
private val stringResourceMap: Map<String, StringResource> by lazy {
    // apply hands the still-mutable map to the collector, then yields that same map, which is
    // stored typed as a read-only Map.
    mutableMapOf<String, StringResource>().apply { _collectCommonMainString0Resources(this) }
}

private val stringArrayResourceMap: Map<String, StringArrayResource> by lazy { mutableMapOf() }

private val pluralStringResourceMap: Map<String, PluralStringResource> by lazy { mutableMapOf() }

private val fontResourceMap: Map<String, FontResource> by lazy { mutableMapOf() }

public val Res.allDrawableResources: Map<String, DrawableResource>
    get() = drawableResourceMap

public val Res.allStringResources: Map<String, StringResource>
    get() = stringResourceMap

public val Res.allStringArrayResources: Map<String, StringArrayResource>
    get() = stringArrayResourceMap

public val Res.allPluralStringResources: Map<String, PluralStringResource>
    get() = pluralStringResourceMap

public val Res.allFontResources: Map<String, FontResource>
    get() = fontResourceMap
