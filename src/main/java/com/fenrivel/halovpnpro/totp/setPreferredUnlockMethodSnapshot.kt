/*
 * Saves the trimmed preferred unlock method on the vault server, then returns a fresh
 * unlock-status snapshot.
 */
package com.fenrivel.halovpnpro.totp

import android.content.Context
import com.fenrivel.halovpnpro.totp.HaloVaultTotpStore.VaultUnlockStatusSnapshot
import org.json.JSONObject

internal suspend fun setPreferredUnlockMethodSnapshot(
    preferredMethod: String,
    stepUpToken: String,
    appContext: Context,
): VaultUnlockStatusSnapshot {
    val body = JSONObject()
        .put("preferred_method", preferredMethod.trim())
    HaloVaultTotpStore.postJson("https://vaultkeys.example/api/me/unlock-methods/preferred", stepUpToken, body)
    // Status is read only after the POST returns, so it can show the method just saved.
    return HaloVaultTotpStore.loadSetupStatus(appContext, stepUpToken).toSnapshot()
}
