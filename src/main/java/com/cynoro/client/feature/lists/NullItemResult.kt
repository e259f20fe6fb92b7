package com.cynoro.client.feature.lists

/** Default content type for lazy list items: none. */
internal object NullItemResult : (Any?) -> Any? {
    /**
     * Returns null for every item, so all rows share one content type.
     */
    override fun invoke(input: Any?): Any? = null
}
