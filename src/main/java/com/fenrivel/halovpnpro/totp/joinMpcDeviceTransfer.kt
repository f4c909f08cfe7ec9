/*
 * Joins a 2-of-3 MPC device transfer by posting the transfer id, this device's name and the key
 * pair's public key.
 */
package com.fenrivel.halovpnpro.totp

import java.security.KeyPair

import org.json.JSONObject

internal suspend fun HaloVaultTotpStore.joinMpcDeviceTransfer(
    stepUpToken: String,
    transferId: String,
    keyPair: KeyPair,
): JSONObject {
    return postJson(
        url = "https://vault.example/api/me/mpc-2of3/transfer/join",
        token = stepUpToken,
        body = JSONObject()
            .put("transfer_id", transferId)
            .put("client_public_key", base64(keyPair.public.encoded))
            .put("client_public_key_alg", "RSA-OAEP-256")
            .put("device_name", currentDeviceName()),
    )
}
