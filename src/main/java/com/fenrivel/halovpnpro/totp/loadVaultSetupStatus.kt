/*
 * Requests the Android setup status from the vault and maps the JSON reply into a VaultSetupState,
 * using the subject read from the step-up token.
 */
package com.fenrivel.halovpnpro.totp

import android.content.Context

import com.fenrivel.halovpnpro.totp.HaloVaultTotpStore.VaultSetupState

internal suspend fun HaloVaultTotpStore.loadVaultSetupStatus(
    stepUpToken: String,
    context: Context,
): VaultSetupState {
    return getJson(
        "https://vault.example/api/me/setup-status?client=android",
        stepUpToken,
    ).toVaultSetupState(context, subjectFromToken(stepUpToken))
}
