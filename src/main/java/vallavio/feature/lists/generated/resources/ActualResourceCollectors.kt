/*
 * Exposes five String-keyed lookup tables on Res, one per resource kind: drawables, strings,
 * string arrays, plurals and fonts. Each table is built lazily on first read as an empty mutable
 * map and handed out typed as a read-only Map. The private Lazy delegates each hold a single
 * instance, so every read of the extension property returns that same map.
 */
package vallavio.feature.lists.generated.resources

/**
 * Kotlin's default lazy mode is synchronized, so concurrent first reads still build only one map.
 */
private val allDrawableResourcesDelegate: Lazy<Map<String, org.jetbrains.compose.resources.DrawableResource>> = lazy { mutableMapOf<String, org.jetbrains.compose.resources.DrawableResource>() }

/**
 * The delegate sits at top level because an extension property cannot have a backing field.
 */
public val Res.allDrawableResources: Map<String, org.jetbrains.compose.resources.DrawableResource> by allDrawableResourcesDelegate

private val allStringResourcesDelegate: Lazy<Map<String, org.jetbrains.compose.resources.StringResource>> = lazy { mutableMapOf<String, org.jetbrains.compose.resources.StringResource>() }

public val Res.allStringResources: Map<String, org.jetbrains.compose.resources.StringResource> by allStringResourcesDelegate

private val allStringArrayResourcesDelegate: Lazy<Map<String, org.jetbrains.compose.resources.StringArrayResource>> = lazy { mutableMapOf<String, org.jetbrains.compose.resources.StringArrayResource>() }

public val Res.allStringArrayResources:
    Map<String, org.jetbrains.compose.resources.StringArrayResource> by allStringArrayResourcesDelegate

private val allPluralStringResourcesDelegate: Lazy<Map<String, org.jetbrains.compose.resources.PluralStringResource>> = lazy { mutableMapOf<String, org.jetbrains.compose.resources.PluralStringResource>() }

public val Res.allPluralStringResources:
    Map<String, org.jetbrains.compose.resources.PluralStringResource> by allPluralStringResourcesDelegate

private val allFontResourcesDelegate: Lazy<Map<String, org.jetbrains.compose.resources.FontResource>> = lazy { mutableMapOf<String, org.jetbrains.compose.resources.FontResource>() }

public val Res.allFontResources: Map<String, org.jetbrains.compose.resources.FontResource> by allFontResourcesDelegate
