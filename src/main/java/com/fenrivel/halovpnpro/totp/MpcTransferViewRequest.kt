package com.fenrivel.halovpnpro.totp

import org.json.JSONObject

/** Fetches the current state of an MPC 2-of-3 transfer. */
internal suspend fun mpcTransferViewRequest(transferId: String, stepUpToken: String): JSONObject {
    // A GET with no body; transferId goes directly into the path.
    return HaloVaultTotpStore.getJson(
        "https://key.vault-service.example/api/me/mpc-2of3/transfer/$transferId",
        stepUpToken
    )
}
