package com.fenrivel.halovpnpro.totp

import org.json.JSONObject

/** PUTs the updated OTP cipher for the entry and returns the server response. */
internal suspend fun updateCipherRequest(
    entry: TotpEntry,
    stepUpToken: String,
    displayName: String,
    accountName: String,
    favorite: Boolean,
    rawUserKey: ByteArray
): JSONObject {
    val url = "https://key.vault-service.example/api/ciphers/${entry.itemId}"
    // The body is built from the raw user key and new fields before any request is sent.
    val body = HaloVaultTotpStore.buildUpdateCipherBody(
        entry,
        displayName,
        accountName,
        favorite,
        rawUserKey
    )
    // A PUT to the item's own path, not a POST.
    return HaloVaultTotpStore.putJson(url, stepUpToken, body)
}
