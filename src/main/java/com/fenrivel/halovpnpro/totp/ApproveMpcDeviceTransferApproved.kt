/*
 * Approves a device transfer by posting the transfer id and the encrypted client share, tagged
 * with the RSA-OAEP-256 algorithm, authorized by the step-up token.
 */
package com.fenrivel.halovpnpro.totp

import org.json.JSONObject

internal suspend fun approveMpcDeviceTransferApproved(
    transferId: String,
    encryptedClientShare: String,
    stepUpToken: String,
): JSONObject =
    HaloVaultTotpStore.postJson(
        "https://vault.example/api/me/mpc-2of3/transfer/approve",
        stepUpToken,
        JSONObject()
            .put("transfer_id", transferId)
            .put("encrypted_client_share", encryptedClientShare)
            .put("encrypted_client_share_alg", "RSA-OAEP-256"),
    )
