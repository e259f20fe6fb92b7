package com.cynoro.client.feature.listdetail

// Key of the item at an index of the list.
internal class ItemKeyOf(val key: (Any?) -> Any, val items: List<Any?>) : (Int) -> Any {
  /**
   * The index must lie within items; otherwise the list lookup fails.
   */
  override operator fun invoke(index: Int) = key(items[index])
}
