/*
 * Builds a POST with a JSON body and the vault headers for the step-up token, optionally tagged
 * with an Idempotency-Key, and runs it through executeJson.
 */
package com.fenrivel.halovpnpro.totp

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

internal suspend fun HaloVaultTotpStore.postVaultJson(
    url: String,
    stepUpToken: String,
    body: JSONObject,
    idempotencyKey: String? = null,
): JSONObject {
    val request = Request.Builder()
        .url(url)
        .vaultHeaders(stepUpToken)
        .post(body.toString().toRequestBody(jsonMediaType))
        .apply {
            // A null or blank key adds no header, so an empty Idempotency-Key is never sent.
            if (!idempotencyKey.isNullOrBlank()) {
                header("Idempotency-Key", idempotencyKey)
            }
        }
        .build()
    return executeJson(request)
}
