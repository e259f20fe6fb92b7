/*
 * Keeps one private String-keyed map for each Compose resource kind (drawables, strings, string
 * arrays, plurals and fonts) and exposes each one as a read-only extension property on Res. Each
 * map is created on the first read of its getter, and every later read returns that same instance,
 * so entries put into a map are seen through its getter.
 */
package vallavio.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * The lazy delegate builds the map only once, on first access; its default mode is synchronized,
 * so concurrent first reads share one map.
 */
private val allDrawableResourcesMap: MutableMap<String, DrawableResource> by lazy {
    mutableMapOf()
}

private val allStringResourcesMap: MutableMap<String, StringResource> by lazy {
    mutableMapOf()
}

private val allStringArrayResourcesMap: MutableMap<String, StringArrayResource> by lazy {
    mutableMapOf()
}

private val allPluralStringResourcesMap: MutableMap<String, PluralStringResource> by lazy {
    mutableMapOf()
}

private val allFontResourcesMap: MutableMap<String, FontResource> by lazy {
    mutableMapOf()
}

/**
 * These getters hand out the same backing map each time, typed as a read-only Map so
 * callers get no mutating methods.
 */
public val Res.allDrawableResources: Map<String, DrawableResource>
    get() = allDrawableResourcesMap

public val Res.allStringResources: Map<String, StringResource>
    get() = allStringResourcesMap

public val Res.allStringArrayResources: Map<String, StringArrayResource>
    get() = allStringArrayResourcesMap

public val Res.allPluralStringResources: Map<String, PluralStringResource>
    get() = allPluralStringResourcesMap

public val Res.allFontResources: Map<String, FontResource>
    get() = allFontResourcesMap
