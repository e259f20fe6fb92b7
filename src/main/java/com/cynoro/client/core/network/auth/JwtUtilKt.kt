package com.cynoro.client.core.network.auth

/**
 * A token is header, payload and signature, separated by dots.
 */
internal const val JWT_SEGMENT_COUNT = 3

/**
 * Base64 decodes in groups of four characters, which sets the '=' padding.
 */
internal const val BASE64_BLOCK_SIZE = 4
