/*
 * Posts the recovery completion with the step-up token and returns the server's JSON reply.
 */
package com.fenrivel.halovpnpro.totp

import org.json.JSONObject

internal suspend fun completeMpcRecoveryCompleted(
    methodId: Long?,
    completionToken: String,
    stepUpToken: String,
): JSONObject =
    HaloVaultTotpStore.postJson(
        "https://vault.example/api/me/mpc-2of3/recovery/complete",
        stepUpToken,
        JSONObject()
            .apply {
                // A null method id is left out of the body, not sent as null.
                if (methodId != null) put("method_id", methodId)
                // Whitespace is trimmed, so " abc " is sent as "abc".
                put("completion_token", completionToken.trim())
            },
    )
