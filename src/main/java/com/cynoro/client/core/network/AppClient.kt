package com.cynoro.client.core.network

import io.ktor.client.plugins.api.ClientPlugin
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.http.HttpStatusCode

/**
 * App-identity stamping + forced-update detection.
 *
 * - **Every** request carries `X-Cynoro-Client: <platform>/<app-version>`.
 * - Any **`426 Upgrade Required`** response raises the [UpdateRequiredSignal], if one is given.
 */
internal const val CLIENT_HEADER = "X-Cynoro-Client"

/** App version sent in the client header. */
private const val APP_VERSION = "1.2.2"

/**
 * For example, "desktop-macos/1.2.2" on a Mac.
 */
internal fun clientHeaderValue(): String = "${clientPlatform()}/$APP_VERSION"

internal fun appClientPlugin(signal: UpdateRequiredSignal?): ClientPlugin<Unit> = createClientPlugin("AppClient") {
    onRequest { request, _ ->
        request.headers[CLIENT_HEADER] = clientHeaderValue()
    }
    // This only ever sets the signal; other statuses leave it as it is. With a null signal, a 426
    // goes unreported.
    onResponse { response ->
        if (response.status == HttpStatusCode.UpgradeRequired) signal?.raise()
    }
}
