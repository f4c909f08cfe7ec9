package com.fenrivel.halovpnpro.totp

import org.json.JSONObject

/** Posts the managed KMS unlock request with the step-up token. */
internal suspend fun managedVaultUnlockRequest(stepUpToken: String, body: JSONObject): JSONObject {
    // The step-up token goes with the body to postJson, and the parsed JSON reply is returned
    // unchanged.
    return HaloVaultTotpStore.postJson(
        "https://key.vault-service.example/api/me/managed-oidc-kms-unlock",
        stepUpToken,
        body
    )
}
