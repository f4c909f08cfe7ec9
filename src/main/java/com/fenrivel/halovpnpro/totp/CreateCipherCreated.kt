/*
 * Creates a cipher by posting a body the store builds from the entry, its otpauth URI and the raw
 * user key, authorized by the step-up token.
 */
package com.fenrivel.halovpnpro.totp

import org.json.JSONObject

internal suspend fun createCipherCreated(
    entry: TotpEntry,
    otpauthUri: String,
    rawUserKey: ByteArray,
    stepUpToken: String,
): JSONObject =
    HaloVaultTotpStore.postJson(
        "https://vault.example/api/ciphers",
        stepUpToken,
        HaloVaultTotpStore.buildCreateCipherBody(
            entry = entry,
            otpauthUri = otpauthUri,
            rawUserKey = rawUserKey,
        ),
    )
