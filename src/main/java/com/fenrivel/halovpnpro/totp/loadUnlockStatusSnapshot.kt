/*
 * Loads setup status with the step-up token and turns it into an unlock status snapshot through
 * toSnapshot.
 */
package com.fenrivel.halovpnpro.totp

import android.content.Context

import com.fenrivel.halovpnpro.totp.HaloVaultTotpStore.VaultUnlockStatusSnapshot

internal suspend fun HaloVaultTotpStore.loadUnlockStatusSnapshot(
    appContext: Context,
    stepUpToken: String,
): VaultUnlockStatusSnapshot = loadSetupStatus(appContext, stepUpToken).toSnapshot()
