/*
 * Posts a caller-built 2-of-3 MPC enrollment body with the step-up token and returns the raw JSON
 * reply.
 */
package com.fenrivel.halovpnpro.totp

import org.json.JSONObject

internal suspend fun setupMpc2Of3UnlockResponse(
    stepUpToken: String,
    body: JSONObject,
): JSONObject = HaloVaultTotpStore.postJson("https://vaultkeys.example/api/me/mpc-2of3/enroll", stepUpToken, body)
