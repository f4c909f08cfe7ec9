/*
 * Fetches the TOTP cipher list with an incremental, conditional GET and wraps the result in a
 * TotpCipherListResponse. The caller's revision becomes a since parameter and its ETag becomes
 * If-None-Match. A 304 returns no data with notModified set. Other failures throw the server error
 * parsed from the body.
 */
package com.fenrivel.halovpnpro.totp

import com.google.firebase.perf.network.FirebasePerfOkHttpClient

import java.net.URLEncoder

import app.logging.Logger

import okhttp3.Request

import org.json.JSONObject

internal suspend fun getTotpCipherListRequest(
    revision: String?,
    url: String,
    token: String,
    etag: String?
): HaloVaultTotpStore.TotpCipherListResponse {
    // A null or blank revision asks for the full list; otherwise revision "a b" gives
    // url?since=a+b, because URLEncoder uses form encoding.
    val requestUrl =
        if (revision.isNullOrBlank()) {
            url
        } else {
            "$url?since=${URLEncoder.encode(revision, "UTF-8")}"
        }
    val request = HaloVaultTotpStore.vaultHeaders(Request.Builder().url(requestUrl), token).get().apply {
        if (!etag.isNullOrBlank()) {
            header("If-None-Match", etag)
        }
    }.build()
    FirebasePerfOkHttpClient.execute(HaloVaultTotpStore.httpClient.newCall(request)).use { response ->
        val responseEtag = response.header("ETag") ?: etag
        val responseRevision = response.header("X-Halo-Revision") ?: revision
        // 304: the list is unchanged since the sent ETag, so no data is returned
        if (response.code == 304) {
            // The ETag is passed through maskId before it is logged.
            Logger.info(
                "HaloVaultTotpStore",
                "halovault_totp_list not_modified etag=${responseEtag?.let { HaloVaultTotpStore.maskId(it) }.orEmpty()} revision=${responseRevision.orEmpty()}"
            )
            return HaloVaultTotpStore.TotpCipherListResponse(
                data = null,
                etag = responseEtag,
                revision = responseRevision,
                notModified = true
            )
        }
        // The body is read before the status check so that error replies can be parsed; a missing
        // body becomes an empty string.
        val body = response.body?.string().orEmpty()
        if (!response.isSuccessful) {
            throw HaloVaultTotpStore.parseServerError(
                body,
                "HTTP ${response.code}"
            )
        }
        // A blank success body parses as an empty object, so data is null; the body's revision
        // field is used only when neither the header nor the caller gave a revision.
        val json = if (body.isBlank()) JSONObject() else JSONObject(body)
        return HaloVaultTotpStore.TotpCipherListResponse(
            data = json.optJSONArray("data"),
            etag = responseEtag,
            revision = responseRevision ?: HaloVaultTotpStore.optNullableString(json, "revision"),
            notModified = false
        )
    }
}
