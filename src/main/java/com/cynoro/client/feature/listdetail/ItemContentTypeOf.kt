/*
 * Gives the content type of the item at an index.
 */
package com.cynoro.client.feature.listdetail

internal class ItemContentTypeOf(val contentType: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
  override operator fun invoke(index: Int) = contentType(items[index])
}
