/*
 * Starts 2-of-3 MPC recovery by building the request body and running the POST as a named stage
 * with its own error string. It then copies the request id, delivery and expiry from the reply
 * into a snapshot.
 */
package com.fenrivel.halovpnpro.totp

import android.content.Context
import com.fenrivel.halovpnpro.R
import com.fenrivel.halovpnpro.totp.HaloVaultTotpStore.MpcRecoveryStartSnapshot
import org.json.JSONObject

internal suspend fun startMpcRecoveryResult(
    appContext: Context,
    methodId: Long?,
    stepUpToken: String,
): MpcRecoveryStartSnapshot {
    val body = JSONObject()
    // A null methodId sends an empty body, with no method_id key at all.
    if (methodId != null) {
        body.put("method_id", methodId)
    }
    val response = HaloVaultTotpStore.runStage(appContext, "mpc_2of3_recovery_start", R.string.totp_vault_error_mpc_recovery_start) {
        startMpcRecoveryResponse(stepUpToken, body)
    }
    return MpcRecoveryStartSnapshot(
        requestId = HaloVaultTotpStore.optLongOrNull(response, "request_id"),
        delivery = HaloVaultTotpStore.optNullableString(response, "delivery"),
        expiresAt = HaloVaultTotpStore.optNullableString(response, "expires_at"),
    )
}
