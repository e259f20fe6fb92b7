package com.cynoro.client.core.network.datasource

import io.ktor.http.Headers
import io.ktor.http.encodeURLParameter

private val PRINTABLE_ASCII = ' '..'~'

/**
 * The part headers for an uploaded file: an ASCII `filename` with every character
 * outside printable ASCII replaced by an underscore, and, when that differs from
 * the real name, the real name in a UTF-8 `filename*` beside it (RFC 5987).
 *
 * [contentType] is added as given, when present.
 */
fun filePartHeaders(fileName: String, contentType: String?): Headers = Headers.build {
    // Space through tilde is kept and every other UTF-16 unit becomes '_', so "naïve.pdf" gives
    // "na_ve.pdf" and an emoji gives "__".
    val ascii = fileName.map { if (it in PRINTABLE_ASCII) it else '_' }.joinToString("")
    // The value is a quoted string, so backslash and quote are escaped.
    val asciiValue = ascii.replace("\\", "\\\\").replace("\"", "\\\"")
    val disposition = if (ascii == fileName) {
        "filename=\"$asciiValue\""
    } else {
        // The real name goes percent-encoded into `filename*`.
        "filename=\"$asciiValue\"; filename*=UTF-8''${fileName.encodeURLParameter()}"
    }
    append("Content-Disposition", disposition)
    // A null contentType adds no Content-Type header.
    contentType?.let { append("Content-Type", it) }
}
