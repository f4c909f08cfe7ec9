/*
 * Tells the vault server to complete a 2-of-3 MPC device transfer by posting the transfer id with
 * the step-up token.
 */
package com.fenrivel.halovpnpro.totp

import org.json.JSONObject

internal suspend fun HaloVaultTotpStore.completeMpcDeviceTransfer(
    stepUpToken: String,
    transferId: String,
): JSONObject {
    return postJson(
        url = "https://vault.example/api/me/mpc-2of3/transfer/complete",
        token = stepUpToken,
        body = JSONObject().put("transfer_id", transferId),
    )
}
