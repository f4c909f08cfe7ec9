/*
 * Posts a caller-built vault setup body with the step-up token and optional operation id,
 * returning the raw JSON reply.
 */
package com.fenrivel.halovpnpro.totp

import org.json.JSONObject

internal suspend fun setupManagedVaultPost(
    stepUpToken: String,
    body: JSONObject,
    operationId: String?,
): JSONObject = HaloVaultTotpStore.postJson(
    "https://vaultkeys.example/api/me/setup-vault",
    stepUpToken,
    body,
    operationId,
)
