/*
 * Posts a caller-built body that starts an MPC device transfer, using the step-up token, and
 * returns the raw JSON reply.
 */
package com.fenrivel.halovpnpro.totp

import org.json.JSONObject

internal suspend fun startMpcDeviceTransferInternalResponse(
    stepUpToken: String,
    body: JSONObject,
): JSONObject = HaloVaultTotpStore.postJson("https://vaultkeys.example/api/me/mpc-2of3/transfer/start", stepUpToken, body)
