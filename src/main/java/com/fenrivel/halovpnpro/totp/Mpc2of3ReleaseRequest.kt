package com.fenrivel.halovpnpro.totp

import org.json.JSONObject

/** Posts the MPC 2-of-3 release request with the step-up token. */
internal suspend fun mpc2of3ReleaseRequest(stepUpToken: String, body: JSONObject): JSONObject {
    // Same call as the managed unlock; only the endpoint path differs.
    return HaloVaultTotpStore.postJson(
        "https://key.vault-service.example/api/me/mpc-2of3/release",
        stepUpToken,
        body
    )
}
