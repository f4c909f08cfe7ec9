/*
 * Builds a PUT with the JSON body and the vault headers for the step-up token, then returns
 * executeJson's result; it takes no idempotency key.
 */
package com.fenrivel.halovpnpro.totp

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

internal suspend fun HaloVaultTotpStore.putVaultJson(
    url: String,
    stepUpToken: String,
    body: JSONObject,
): JSONObject {
    val request = Request.Builder()
        .url(url)
        .vaultHeaders(stepUpToken)
        .put(body.toString().toRequestBody(jsonMediaType))
        .build()
    return executeJson(request)
}
