/*
 * Exposes read-only lookup tables on Res, one per resource kind (drawables, strings, string
 * arrays, plurals and fonts), each keyed by String. Every backing map is created lazily on first
 * access and starts empty, and nothing in this file adds entries. So each accessor returns an
 * empty map unless something fills it.
 */
package vallavio.feature.listdetail.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * The lazy delegate builds the map on the first read of allDrawableResources and returns that same
 * instance afterwards. The declared Map type gives callers no put methods.
 */
private val drawableResourceMap: Map<String, DrawableResource> by lazy { mutableMapOf<String, DrawableResource>() }

public val Res.allDrawableResources: Map<String, DrawableResource>
    get() = drawableResourceMap

private val stringResourceMap: Map<String, StringResource> by lazy { mutableMapOf<String, StringResource>() }

public val Res.allStringResources: Map<String, StringResource>
    get() = stringResourceMap

private val stringArrayResourceMap: Map<String, StringArrayResource> by lazy { mutableMapOf<String, StringArrayResource>() }

public val Res.allStringArrayResources: Map<String, StringArrayResource>
    get() = stringArrayResourceMap

private val pluralStringResourceMap: Map<String, PluralStringResource> by lazy { mutableMapOf<String, PluralStringResource>() }

public val Res.allPluralStringResources: Map<String, PluralStringResource>
    get() = pluralStringResourceMap

private val fontResourceMap: Map<String, FontResource> by lazy { mutableMapOf<String, FontResource>() }

public val Res.allFontResources: Map<String, FontResource>
    get() = fontResourceMap
