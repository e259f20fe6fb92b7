package com.cynoro.client.feature.listdetail

// Default content type of the lazy items: none for every item.
internal val NullContentType: (Any?) -> Nothing? = { null }
