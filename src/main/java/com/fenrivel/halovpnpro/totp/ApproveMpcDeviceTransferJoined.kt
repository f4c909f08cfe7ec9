/*
 * Fetches one transfer's state by a GET whose path holds the transfer id, sent with the step-up
 * token.
 */
package com.fenrivel.halovpnpro.totp

import org.json.JSONObject

internal suspend fun approveMpcDeviceTransferJoined(
    transferId: String,
    stepUpToken: String,
): JSONObject = HaloVaultTotpStore.getJson("https://vault.example/api/me/mpc-2of3/transfer/$transferId", stepUpToken)
