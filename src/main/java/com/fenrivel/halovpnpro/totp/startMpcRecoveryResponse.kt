/*
 * Posts a caller-built body that starts 2-of-3 MPC recovery, using the step-up token, and returns
 * the raw JSON reply.
 */
package com.fenrivel.halovpnpro.totp

import org.json.JSONObject

internal suspend fun startMpcRecoveryResponse(
    stepUpToken: String,
    body: JSONObject,
): JSONObject = HaloVaultTotpStore.postJson("https://vaultkeys.example/api/me/mpc-2of3/recovery/start", stepUpToken, body)
