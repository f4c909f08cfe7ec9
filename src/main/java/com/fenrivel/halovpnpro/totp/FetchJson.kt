/*
 * Builds a GET for url with the vault headers for token and returns the JSON that
 * HaloVaultTotpStore.executeJson produces.
 */
package com.fenrivel.halovpnpro.totp

import okhttp3.Request

import org.json.JSONObject

internal suspend fun fetchJson(url: String, token: String): JSONObject {
    return HaloVaultTotpStore.executeJson(
        HaloVaultTotpStore.vaultHeaders(Request.Builder().url(url), token).get().build()
    )
}
