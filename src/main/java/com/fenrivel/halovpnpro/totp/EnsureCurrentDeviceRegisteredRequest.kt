/*
 * Posts the given body with the step-up token to the current-device endpoint through
 * HaloVaultTotpStore.postJson and returns its JSON reply.
 */
package com.fenrivel.halovpnpro.totp

import org.json.JSONObject

internal suspend fun ensureCurrentDeviceRegisteredRequest(stepUpToken: String, body: JSONObject): JSONObject =
    HaloVaultTotpStore.postJson("https://key.vault-service.example/api/me/devices/current", stepUpToken, body)
