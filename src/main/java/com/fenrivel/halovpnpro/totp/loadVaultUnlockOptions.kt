/*
 * Requests Android unlock options and maps the JSON reply into VaultSetupState, the same type
 * setup status yields, using the token's subject.
 */
package com.fenrivel.halovpnpro.totp

import android.content.Context

import com.fenrivel.halovpnpro.totp.HaloVaultTotpStore.VaultSetupState

internal suspend fun HaloVaultTotpStore.loadVaultUnlockOptions(
    stepUpToken: String,
    context: Context,
): VaultSetupState {
    return getJson(
        "https://vault.example/api/me/unlock-options?client=android",
        stepUpToken,
    ).toVaultSetupState(context, subjectFromToken(stepUpToken))
}
