package com.cynoro.client.core.data.attachment

/** No installed app can open a file of this type. */
class NoAppToOpenException(fileName: String) : Exception("No app can open $fileName.")
