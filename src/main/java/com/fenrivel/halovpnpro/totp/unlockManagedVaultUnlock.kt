/*
 * Posts a caller-built body to the managed OIDC/KMS unlock endpoint with the step-up token and
 * returns the raw JSON reply.
 */
package com.fenrivel.halovpnpro.totp

import org.json.JSONObject

internal suspend fun unlockManagedVaultUnlock(
    stepUpToken: String,
    body: JSONObject,
): JSONObject =
    HaloVaultTotpStore.postJson(
        "https://vaultkeys.example/api/me/managed-oidc-kms-unlock",
        stepUpToken,
        body,
    )
